/*
 * Deletes the alignment residues covered by the currently selected annotation, one interval at a
 * time. The loop repeatedly takes the annotation's first interval. It deletes that stretch of
 * residues, across every row when the annotation is on the consensus. It relies on the deletion
 * shrinking or removing the annotation. An interval that lies between bases, or that survives its
 * own deletion, is removed from the annotation directly so the loop keeps moving. The loop ends
 * once the annotation is deleted; if it still exists afterwards, an exception is thrown.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteAnnotationResidues extends EditOperation {
    @Override
    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean saveInUndoStack, boolean doAnnotateOnly) {
        TrackedAnnotation annotation = viewer.selection.getSelectedAnnotation();
        if (annotation == null) {
            viewer.sequenceEditor.showStatus("No selected annotation");
            return null;
        }
        if (annotation.getIntervals().isEmpty()) {
            throw new IllegalStateException("Should not have been able to select an annotation with no intervals: " +
                    annotation.getAnnotation() + viewer.describe());
        }
        int sequenceIndex = annotation.getDocumentIndex();
        SequenceAnnotationInterval lastDeleted = null;
        while (!annotation.isDeleted() && !annotation.getIntervals().isEmpty()) {
            SequenceAnnotationInterval interval = (SequenceAnnotationInterval) annotation.getIntervals().get(0);
            // Meeting the same interval twice means deleting its residues did not remove it, so it
            // is dropped by hand to avoid looping forever.
            if (interval.isBetweenBases() || interval.equals(lastDeleted)) {
                annotation.removeInterval(interval);
                // Removing the last interval deletes the whole annotation, which ends the loop.
                if (annotation.getIntervals().isEmpty()) viewer.annotations.deleteAnnotation(annotation);
            } else {
                lastDeleted = interval;
                boolean noCoverage = viewer.alignment.getGapCount(sequenceIndex, interval.getMinimumIndex(), null) <= 1;
                int firstSequence = sequenceIndex;
                int lastSequence = sequenceIndex;
                // The consensus (-1) is not a real row, so its residues are removed from every
                // sequence in the same columns.
                if (sequenceIndex == -1) {
                    firstSequence = 0;
                    lastSequence = viewer.getSequenceCount()-1;
                }
                viewer.alignment.beginEdit();
                // Annotation positions are 1-based and inclusive, so interval 5..8 deletes columns
                // 4..7.
                viewer.sequenceEditor.deleteRegion(firstSequence,
                        lastSequence,
                        interval.getMinimumIndex()-1,
                        interval.getMaximumIndex()-1,
                        viewer.columnCount,
                        noCoverage);
                if (sequenceIndex == -1) {
                    //select the position where the residues were removed
                    viewer.selection.setSelectedRegions(new SelectedRegion[]{ new SelectedRegion(
                                -1,
                                0,
                                interval.getMinimumIndex()-1,
                                interval.getMinimumIndex()-1)
                            });
                }
            }
        }
        if (!annotation.isDeleted()) {
            throw new IllegalStateException("Annotation didn't get removed " + annotation.getAnnotation() + viewer.describe());
        }
        viewer.sequenceEditor.markSequenceChanged(sequenceIndex);
        return null;
    }
}
