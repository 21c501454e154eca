/*
 * Turns the user's residue selection into a 1-based annotation interval for one sequence among the
 * selected documents, or into null when no usable selection covers that sequence.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

class SelectionIntervals {
    static SequenceAnnotationInterval getSelectionInterval(AnnotatedPluginDocument[] docs, int index, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        SequenceDocument selectedSequence = (SequenceDocument) docs[index].getDocument();
        return intervalForSelection(selectedSequence.getSequenceLength(), index, selectionRange);
    }

    /**
     * Returns null when there is no range, when the range is 0 to 0, when index lies outside the
     * selected sequences, or when the selection starts past the sequence end. Residues are 0-based
     * and the end is clamped: first 9, last 49 and length 40 give 10 to 40.
     */
    static SequenceAnnotationInterval intervalForSelection(int sequenceLength, int index, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {

        if(isOutsideSelection(index, selectionRange) || selectionStartsAtOrAfter(selectionRange, sequenceLength)) {
            return null;
        }

        int maxSafeToGo = Math.min(sequenceLength, selectionRange.getLastSelectedResidue() + 1);
        return new SequenceAnnotationInterval(selectionRange.getFirstSelectedResidue() + 1, maxSafeToGo);
    }

    private static boolean selectionStartsAtOrAfter(SequenceAnnotationGenerator.SelectionRange selectionRange, int sequenceLength) {
        return selectionRange.getFirstSelectedResidue() >= sequenceLength;
    }

    private static boolean isOutsideSelection(int index, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        return selectionRange == null || selectionRange.getFirstSelectedResidue() == 0 && selectionRange.getLastSelectedResidue() == 0 || isSequenceOutside(index, selectionRange);
    }

    private static boolean isSequenceOutside(int index, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        return selectionRange.getFirstSelectedSequence() > index || selectionRange.getLastSelectedSequence() < index;
    }
}
