/*
 * Deletes the annotation currently selected in the viewer and marks its sequence as edited, or
 * reports an edit error when nothing is selected.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

public class DeleteAnnotation extends EditingAction {
    @Override
    public String toString() {
        return "delete annotation";
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean isInteractive, boolean isUndoRedo) {
        AnnotationRecord2 ann = controller.selectionModel.getSelectedAnnotation();
        if (ann == null) {
            // In this branch nothing is deleted and no sequence is marked edited.
            controller.editingModel.throwEditError("No selected annotation");
        } else {
            controller.annotationManager.deleteAnnotation(ann);
            // The sequence index is read from the record being deleted.
            controller.editingModel.markPropertyEdited(ann.getSequenceIndex());
        }
        return null;
    }
}
