/*
 * Handles an edit aimed at every annotation of one type: it drops a matching selected annotation
 * from the selection, then marks each index that findMatching returns as property-edited.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

/**
 * Delete all annotations that match the given type.
 */
public class DeleteAnnotationsOfTypeEdit extends EditingAction {
    public final String annotationType;

    public DeleteAnnotationsOfTypeEdit(String annotationType) {
        this.annotationType = annotationType;
    }

    @Override
    public String toString() {
        return "delete annotations of type " + annotationType;
    }

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean printResult, boolean alwaysReturnUndo) {
        AnnotationRecord2 selectedRecord = model.selectionModel.getSelectedAnnotation();
        // A selected annotation of a different type, or no selection at all, leaves the selection
        // untouched.
        if (selectedRecord != null) {
            if (selectedRecord.getType().equals(annotationType)) {
                model.selectionModel.onAnnotationDeleted(selectedRecord);
            }
        }
        // The name argument is null here, whereas the selected-annotations edit passes the
        // selected name.
        for (int i : model.annotationManager.findMatching(annotationType, null, -2)) {
            model.editingModel.markPropertyEdited(i);
        }
        return null;
    }


}
