/*
 * Cuts the region an interval covers out of a sequence, and can append a suffix to the result's
 * name. A sequence that can be made immutable is sliced directly; any other goes through the
 * library's extraction utility.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

public class SequenceSubsetter {
    public static SequenceDocument extractSubsequence(SequenceDocument sequence, Interval interval, String suffix) {
        // A failed conversion is ignored, so the unchanged document falls through to the
        // extraction path.
        try {
            sequence = ImmutableSequence.createImmutableSequence(sequence, true);
        } catch (IllegalArgumentException e) {
        }
        if (sequence instanceof ImmutableSequence) {
            sequence = (ImmutableSequence)((ImmutableSequence)sequence).subSequence(interval.getMin(), interval.getMaxExclusive());
            // An empty suffix skips the renamed copy.
            if (suffix.length()>0) {
                sequence = ((ImmutableSequence)sequence).createCopyWithNameSuffix(suffix);
            }
            return sequence;
        }
        SequenceExtractionUtilities.ExtractionOptions someOptions = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{interval});
        // With an empty suffix the extracted sequence keeps the source name.
        someOptions.setOverrideName(sequence.getName()+suffix);
        sequence = SequenceExtractionUtilities.extract(sequence, someOptions);
        return sequence;
    }
}
