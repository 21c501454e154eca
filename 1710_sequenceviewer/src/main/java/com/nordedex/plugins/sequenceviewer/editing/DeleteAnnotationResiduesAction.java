/*
 * Removes the sequence residues covered by the selected annotation, one interval at a time, until
 * the annotation itself is gone. Each pass takes the annotation's first interval and asks the
 * editor to delete that region, relying on the deletion to shrink or remove the annotation.
 * Intervals that lie between bases, or that come back unchanged, are dropped from the annotation
 * directly instead. If the loop ends with the annotation still present, an exception is thrown.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/** Deletes the residues of the currently selected annotation from the document.
 */
public class DeleteAnnotationResiduesAction extends EditingAction {
    @Override
    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        SequenceAnnotationWrapper selAnnotation = context.selection.getSelectedAnnotation();
        if (selAnnotation == null) {
            context.editor.showError("No selected annotation");
        } else if (selAnnotation.getNumberOfIntervals() == 0) {
            throw new IllegalStateException("Should not have been able to select an annotation with no intervals: " + selAnnotation.getSequenceAnnotation() + context.getDebugInfo());
        } else {
            int seqIndex = selAnnotation.getSequenceIndex();
            SequenceAnnotationInterval lastInterval = null;
            // Both conditions are re-read on every pass because deleteRegion changes the
            // annotation.
            while (!selAnnotation.isRemoved() && selAnnotation.getNumberOfIntervals() > 0) {
                SequenceAnnotationInterval interval = selAnnotation.getInterval(0);
                // Seeing the same interval twice means the previous deletion left it in place;
                // dropping it here keeps the loop from repeating forever.
                if (interval.isBetweenBases() || interval.equals(lastInterval)) {
                    // Nothing left to delete for this interval, so just drop it from the annotation
                    selAnnotation.removeInterval(interval);
                    if (selAnnotation.getNumberOfIntervals() == 0)
                        context.annotations.removeAnnotation(selAnnotation);
                } else {
                    lastInterval = interval;

                    // True only for a single-sequence annotation whose interval starts no later
                    // than one past that sequence's last index.
                    boolean correspondingAnnotationInOnePlace = seqIndex >= 0 && interval.getMinimumIndex() <= context.sequences.getLastIndex(seqIndex)+1;

                    int seqIndex1 = seqIndex;
                    int seqIndex2 = seqIndex;
                    // A sequence index of -1 applies the deletion to every sequence, from 0
                    // through count - 1.
                    if (seqIndex == -1) {
                        seqIndex1 = 0;
                        seqIndex2 = context.getSequenceCount() - 1;
                    }
                    // A separate undo step is created before each interval's deletion.
                    context.sequences.createUndoAction();

                    // Intervals are 1-based and the editor range is 0-based, so interval 5..8
                    // deletes positions 4 to 7.
                    context.editor.deleteRegion(seqIndex1, seqIndex2, interval.getMinimumIndex()-1, interval.getMaximumIndex()-1, context.editingOptions, correspondingAnnotationInOnePlace);

                    if (seqIndex == -1) // Move the selection back to the start of the deleted region
                        context.selection.setSelectedRegions(new SelectedRegion[] {new SelectedRegion(-1, 0, interval.getMinimumIndex()-1, interval.getMinimumIndex()-1)});
                }
            }
            if (!selAnnotation.isRemoved()) {
                throw new IllegalStateException("Annotation didn't get removed " + selAnnotation.getSequenceAnnotation() + context.getDebugInfo());
            }
            context.editor.residuesChanged(seqIndex);
        }
        return null;
    }
}
