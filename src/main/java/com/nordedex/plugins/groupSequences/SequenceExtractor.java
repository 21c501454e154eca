/*
 * Copies an interval of a sequence document into a new document with a name suffix added. It first
 * tries to turn the input into an ImmutableSequence and take a subsequence of it. If that
 * conversion throws IllegalArgumentException, it uses the generic extraction utility on the
 * original document instead.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

public class SequenceExtractor {
    public static SequenceDocument extractSequence(SequenceDocument doc, Interval result, String proposedNameSuffix) {
        try {
            doc = ImmutableSequence.createImmutableSequence(doc, true);
        } catch (IllegalArgumentException e) {
            // keep the original document and fall back to generic extraction
        }
        SequenceDocument seqToSave;
        if (doc instanceof ImmutableSequence) {
            ImmutableSequence immutableSeq = (ImmutableSequence) doc;
            // The range runs from getMin to getMaxExclusive, so an interval covering positions 3
            // to 7 yields five residues.
            immutableSeq = (ImmutableSequence) immutableSeq.subSequence(result.getMin(), result.getMaxExclusive());
            // An empty suffix keeps the subsequence's own name.
            if (proposedNameSuffix.length() > 0) {
                immutableSeq = immutableSeq.createCopyWithNameSuffix(proposedNameSuffix);
            }
            seqToSave = immutableSeq;
        } else {
            SequenceExtractionUtilities.ExtractionOptions extractionOptions =
                    new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{result});
            // On this path the name is always set to the document name plus the suffix, even when
            // the suffix is empty.
            extractionOptions.setOverrideName(doc.getName()+proposedNameSuffix);
            seqToSave = SequenceExtractionUtilities.extract(doc, extractionOptions);
        }
        return seqToSave;
    }
}
