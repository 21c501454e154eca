/*
 * Turns an editor selection into a 1-based annotation interval for one sequence, or null when that
 * sequence has no selected residues. getIntervalForDocument looks up the sequence length and
 * passes it to getSelectionInterval, which screens the range with the private checks before
 * clamping its end.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

class SelectionIntervals {
    static SequenceAnnotationInterval getIntervalForDocument(AnnotatedPluginDocument[] displayedSequences, int documentIndex, SequenceAnnotationGenerator.SelectionRange range) throws DocumentOperationException {
        int sequenceLength = ((SequenceDocument) displayedSequences[documentIndex].getDocument()).getSequenceLength();
        return getSelectionInterval(sequenceLength, documentIndex, range);
    }

    static SequenceAnnotationInterval getSelectionInterval(int sequenceLength, int docIndex, SequenceAnnotationGenerator.SelectionRange range) throws DocumentOperationException {
        // isExcluded runs first and tests range for null, so the short-circuiting || keeps
        // startsAtOrAfter from dereferencing a null range.
        if(isExcluded(docIndex, range) || startsAtOrAfter(range, sequenceLength)) {
            return null;
        }
        // Selection residues are 0-based and inclusive, and adding 1 gives 1-based inclusive
        // bounds. Example: with length 100 and residues 10 to 150, the interval is 11..100.
        int end = Math.min(sequenceLength, range.getLastSelectedResidue() + 1);
        return new SequenceAnnotationInterval(range.getFirstSelectedResidue() + 1, end);
    }

    private static boolean startsAtOrAfter(SequenceAnnotationGenerator.SelectionRange range, int sequenceLength) {
        return range.getFirstSelectedResidue() >= sequenceLength;
    }

    private static boolean isExcluded(int docIndex, SequenceAnnotationGenerator.SelectionRange range) {
        return range == null || isOutsideSequenceRange(docIndex, range);
    }

    private static boolean isOutsideSequenceRange(int docIndex, SequenceAnnotationGenerator.SelectionRange range) {
        // A document is outside the range when its index is below the first or above the last
        // selected sequence; both bounds count as inside.
        return range.getFirstSelectedSequence() > docIndex || range.getLastSelectedSequence() < docIndex;
    }

}
