/*
 * Deletes the residues covered by the selected annotation, working on its first interval each pass
 * until the annotation reports itself deleted. Between-base intervals, and an interval equal to
 * the one handled in the previous pass, are removed from the annotation rather than deleting
 * residues. Removing such an interval ends repeats on a span that deleting residues did not
 * consume. IllegalStateException, carrying debug state, is thrown if the annotation has no
 * intervals at the start or is still present after the loop.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteAnnotationResidues extends EditingAction {

    public DeleteAnnotationResidues() {
    }

    public String toString() {
        return "delete annotation residues";
    }

    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        SequenceAnnotationWrapper annotation = manager.selectionManager.getSelectedAnnotation();
        if(annotation == null) {
            manager.editing.setStatus("No selected annotation");
            return null;
        }
        if(annotation.getNumberOfIntervals() == 0) {
            throw new IllegalStateException("Should not have been able to select an annotation with no " +
                    "intervals: " + annotation.getSequenceAnnotation() + manager.toDetailedDebugString());
        }
        int row = annotation.getSequenceIndex();
        SequenceAnnotationInterval lastInterval = null;
        // We just keep going until the annotation is deleted
        while(!annotation.isDeleted() && annotation.getNumberOfIntervals() > 0) {
            // always work with just the first interval of the annotation
            final SequenceAnnotationInterval interval = annotation.getInterval(0);
            // Seeing the same interval twice means the previous deleteRegion left it in place;
            // removing it directly guarantees the loop advances.
            if(interval.isBetweenBases() || interval.equals(lastInterval)) {
                // Make sure both the wrapper and its underlying annotation are removed
                annotation.removeInterval(interval);
                if(annotation.getNumberOfIntervals() == 0) {
                    manager.annotations.removeWrapper(annotation);
                }
            } else {
                lastInterval = interval;
                // Wrapping is enabled only when at most one item overlaps this row at the
                // interval's start.
                boolean wrap = manager.residues.getOverlapCount(row, interval.getMinimumIndex(), null) <= 1;
                int selRow0 = row;
                int selRow1 = row;
                // if this is a consensus, though, select all sequences
                if(row == -1) {
                    selRow0 = 0;
                    selRow1 = manager.getSequenceCount()-1;
                }
                manager.residues.invalidate();
                // Interval indices are shifted down by one for deleteRegion, so an interval 5 to 8
                // deletes columns 4 to 7.
                manager.editing.deleteRegion(selRow0, selRow1, interval.getMinimumIndex()-1, interval.getMaximumIndex()-1, manager.maxSequenceLength, wrap);
                if(row == -1) {     // If this was a consensus track
                    // The cursor is left at the first deleted column on the consensus row.
                    manager.selectionManager.setRegions(new SelectedRegion[] {new SelectedRegion(-1, 0, interval.getMinimumIndex()-1, interval.getMinimumIndex()-1)});
                }
            }
        }
        if(!annotation.isDeleted()) { // Something went very wrong if it didn't get deleted ... bail out!
            throw new IllegalStateException("Annotation didn't get removed " + annotation.getSequenceAnnotation() +
                manager.toDetailedDebugString());
        }
        manager.editing.updateAt(row);
        return null;
    }
}
