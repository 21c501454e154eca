/*
 * Replaces one annotation on one sequence with a new one and marks that sequence property-edited.
 * When the replaced annotation was selected, the selection moves to the new record.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

public class ReplaceAnnotationEdit extends EditingAction {
    /**
     * As apply shows, startPosition holds the sequence index and endPosition the annotation
     * position.
     */
    public ReplaceAnnotationEdit(SequenceAnnotation annotation, int sequenceIdx, int annoIdx) {
        this.annotation = annotation;
        this.startPosition = sequenceIdx;
        this.endPosition = annoIdx;
    }

    @Override
    public String toString() {
        return "AnnotateReplace:" + startPosition + "," + endPosition + ":" + annotation;
    }

    @Override
    public EditingAction apply(SequenceViewerController model, boolean print, boolean alwaysApply) {
        AnnotationRecord2 selected = model.selectionModel.getSelectedAnnotation();
        // Whether to reselect is decided before replacing, since the check needs the old selected
        // record's sequence index and position.
        boolean reselect = selected != null && selected.getSequenceIndex() == startPosition && selected.getPosition() == endPosition;
        AnnotationRecord2 result = model.annotationManager.replaceAnnotation(startPosition, endPosition, this.annotation);
        model.editingModel.markPropertyEdited(startPosition);
        if (reselect) {
            model.selectionModel.setSelection(model.selectionModel.createSelectionForAnnotation(result));
        }

        return null;
    }

    int startPosition, endPosition;

    SequenceAnnotation annotation;
}
