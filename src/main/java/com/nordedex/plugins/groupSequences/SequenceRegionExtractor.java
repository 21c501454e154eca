/*
 * Cuts a range out of a nucleotide sequence document and appends a suffix to its name. It first
 * tries to convert the source to an immutable sequence and slice it directly. If that is not
 * possible, it falls back to the general extraction utility with an overridden name.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

public class SequenceRegionExtractor {

    public static NucleotideSequenceDocument extractSubsequence(NucleotideSequenceDocument sourceSequence, Interval range, String nameSuffix) {
        try {
            // A source that cannot be converted keeps its original type and takes the extraction
            // path below.
            sourceSequence = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(sourceSequence, true);
        } catch (IllegalArgumentException e) {
            /* Keeps the original document when it can't be converted. */
        }
        if(sourceSequence instanceof ImmutableSequence) {
            ImmutableSequence immutable = (ImmutableSequence)sourceSequence;
            // The range's min and exclusive max are passed as start and end of the slice.
            ImmutableSequence region = (ImmutableSequence) immutable.subSequence(range.getMin(), range.getMaxExclusive());
            // An empty suffix keeps the slice's own name. A null suffix fails here.
            if(nameSuffix.length() > 0) {
                region = region.createCopyWithNameSuffix(nameSuffix);
            }
            return (NucleotideSequenceDocument) region;
        }
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{range});
        // Here the name is always set to source name plus suffix, even when the suffix is empty.
        options.setOverrideName(sourceSequence.getName() + nameSuffix);
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.extract(sourceSequence, options);
    }
}
