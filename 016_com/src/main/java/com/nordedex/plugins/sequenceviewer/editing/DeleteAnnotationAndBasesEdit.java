/*
 * Deletes the selected annotation together with the residues under it. Each pass of the loop takes
 * the annotation's first interval. An interval that sits between bases, or that is still first
 * after its residues were deleted on the previous pass, is removed from the annotation directly.
 * Any other interval has its residues deleted through shiftGapsIntoRange. Once the annotation has
 * no intervals left, it is removed from the annotation manager, and its sequence is marked as
 * residue-edited.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteAnnotationAndBasesEdit extends EditingAction {

    @Override
    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        AnnotationRecord2 selectedAnnotation = controller.selectionModel.getSelectedAnnotation();
        if(selectedAnnotation == null) {
            controller.editingModel.throwEditError("No selected annotation");
            return null;
        }
        // An index of -1 makes each deletion below span every sequence, from 0 to
        // getSequenceCount()-1, instead of a single row.
        int sequenceIndex = selectedAnnotation.getSequenceIndex();
        SequenceAnnotationInterval lastRemoved = null;
        while(!selectedAnnotation.isRemoved()) {
            if(selectedAnnotation.getIntervals().isEmpty()) {
                break;
            }
            SequenceAnnotationInterval toRemove = selectedAnnotation.getIntervals().get(0);
            // Checking against lastRemoved ensures an interval that survives its own residue
            // deletion is dropped on the next pass rather than deleted again.
            if(toRemove.isBetweenBases() || toRemove.equals(lastRemoved)) {
                selectedAnnotation.removeInterval(toRemove);
                if(selectedAnnotation.getIntervals().isEmpty()) {
                    controller.annotationManager.removeRecord(selectedAnnotation);
                }
            }  else {
                lastRemoved = toRemove;
                // True when at most one sequence covers the interval's first position; passed as
                // the final flag of shiftGapsIntoRange.
                boolean singleCoverage = controller.sequenceStore.countCoveringSequences(sequenceIndex, toRemove.getMinimumIndex(), null) <= 1;
                int min = sequenceIndex;
                int max = sequenceIndex;
                if(sequenceIndex == -1) {
                    min = 0;
                    max = controller.getSequenceCount()-1;
                }
                // Interval positions are 1-based and sequence columns 0-based, so an interval 5..8
                // deletes columns 4..7.
                controller.editingModel.shiftGapsIntoRange(min, max,
                        toRemove.getMinimumIndex()-1, toRemove.getMaximumIndex()-1,
                        controller.gapOffset, singleCoverage);
                if(sequenceIndex == -1) {
                     // After a deletion across all sequences, the selection collapses to one
                     // column at the deleted start on row -1.
                     controller.selectionModel.setSelectedRegions(new SelectedRegion[] {
                        new SelectedRegion(-1, 0,
                                toRemove.getMinimumIndex()-1, toRemove.getMinimumIndex()-1)});
                }
            }
        }
        // Reached by the break on an empty interval list while the record was never removed.
        if(!selectedAnnotation.isRemoved()) {
            throw new IllegalStateException("Annotation didn't get removed!");
        }
        controller.editingModel.markResidueEdited(sequenceIndex);

        return null;
    }
}
