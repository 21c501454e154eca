/*
 * Replaces the residues under an "Optimized Codon" annotation with the codon held in its
 * "Optimized Codon" or "Original Codon" qualifier. apply2 picks the qualifier and converts the
 * codon to RNA or DNA to match the document sequence. applyCodonSubstitutions then writes one
 * codon character per non-gap position. Each character is written by selecting a single residue
 * and running an InsertTextAction through the edit handler. The selection is saved first and
 * restored at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.List;

/**
 * Action for handling the {@link SequenceAnnotation#getQualifierValue(String)} "Original Codon" or "Optimized Codon" qualifier
 *
 */
public class OptimizedCodonEdit extends EditAction {

    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;
    /**
     * Selects the "Original Codon" qualifier when true and the "Optimized Codon" qualifier when
     * false.
     */
    private final boolean useOriginalCodon;

    /**
     * @param selectedAnnotation The annotation to apply. Must be an "Optimized Codon" annotation
     */
    public OptimizedCodonEdit(SequenceAnnotationWrapper selectedAnnotation, boolean useOriginalCodon) {
        // Rejects any annotation whose type is not "Optimized Codon". The description records the
        // single interval, or the interval count when there isn't exactly one.
        assert selectedAnnotation != null;

        if (!selectedAnnotation.getType().equals("Optimized Codon")) {
            throw new IllegalArgumentException(
                    "Wrong annotation type, expected an optimized codon annotation but was: " + selectedAnnotation.getType());
        }
        this.useOriginalCodon = useOriginalCodon;
        this.annotation = selectedAnnotation.getSequenceAnnotation();
        this.sequenceIndex = selectedAnnotation.getSequenceIndex();
        this.description = "EditingActionApplyOptimizedCodon:" + selectedAnnotation.getDescription() +
                " " + (selectedAnnotation.getNumberOfIntervals() == 1 ? selectedAnnotation.getInterval(0) : "(wrong number of intervals: " + selectedAnnotation.getNumberOfIntervals() + ")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean storeInUndoManager, boolean undoState) {

        String codonQualifier = useOriginalCodon ? "Original Codon" : "Optimized Codon";
        String nullableOptimizedCodon = annotation.getQualifierValue(codonQualifier);

        CharSequence documentSequence = context.residues.getDocumentSequence(sequenceIndex);
        // The codon's alphabet follows the document sequence, so a codon written with T is
        // inserted with U on an RNA sequence.
        boolean isRnaAnnotation = SequenceUtilities.isPredominantlyRna(documentSequence, 1000);
        CharSequence optimizedCodon = isRnaAnnotation ? SequenceUtilities.asRna(nullableOptimizedCodon) : SequenceUtilities.asDna(nullableOptimizedCodon);
        return applyCodonSubstitutions(context, storeInUndoManager, undoState, optimizedCodon);
    }

    /**
     * Codon characters are used in order across all intervals, one per non-gap position; gap
     * positions use none. Rightward intervals run from getFrom up to getTo and leftward ones run
     * from getFrom down to getTo. On a leftward interval from 12 down to 10 with codon "GCA",
     * position 12 gets C, 11 gets G and 10 gets T, each being the complement of the codon letter.
     */
    private EditAction applyCodonSubstitutions(SequenceViewerContext context, boolean storeInUndoManager, boolean undoState, CharSequence replacementCodon) {
        SequenceViewerSelectionState savedSelection = context.selection.getSelectionState();
        int replacementCodonIndex = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int step = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft ? -1 : 1;
            // The loop ends one step past getTo, so both getFrom and getTo are included.
            for (int i = interval.getFrom(); i != interval.getTo() + step; i += step) {
                //Annotation positions are 1-based, and our coordinates are 0-based
                int displayPosition = context.residues.toDisplayPosition(sequenceIndex,i - 1);
                if (!context.residues.isGap(sequenceIndex, displayPosition)) {
                    // Each position takes a single codon character. For rightToLeft intervals that
                    // character is complemented, since the reverse complement of one base is its
                    // complement.
                    CharSequence replacement = String.valueOf(replacementCodon.charAt(replacementCodonIndex));
                    if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        replacement = SequenceUtilities.reverseComplement(replacement);
                    }

                    SelectedRegion selection = new SelectedRegion(sequenceIndex, sequenceIndex + 1, displayPosition, displayPosition + step);
                    context.selection.setSelection(new SelectedRegion[]{selection});
                    context.editHandler.performEdit(new InsertTextAction(replacement.toString()), false, storeInUndoManager, undoState);
                    replacementCodonIndex++;
                }
            }
        }
        //put back previous selection state
        context.selection.setSelectionState(savedSelection);
        return null;
    }
}
