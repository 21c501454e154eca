/*
 * Removes the selected annotation, then marks as property-edited both its sequence and each index
 * that findMatching returns for the same type and name.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

/**
 * Delete any annotations which match the selected type and name
 */
public class DeleteSelectedAnnotationsEdit extends EditingAction {

    @Override
    public String toString() {
        return "delete annotations of selected type and name";
    }

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean printResult, boolean alwaysReturnUndo) {
        AnnotationRecord2 selectedRecord = model.selectionModel.getSelectedAnnotation();
        // With nothing selected, an edit error is reported through the editing model and nothing
        // else is done.
        if (selectedRecord == null) {
            model.editingModel.throwEditError("No selected annotation");
            return null;
        }
        // The type and name are read before removal, so the later lookup uses the removed record's
        // values.
        String annotationType = selectedRecord.getType();
        String name = selectedRecord.getName();
        model.annotationManager.remove(selectedRecord);
        model.editingModel.markPropertyEdited(selectedRecord.getSequenceIndex());
        for (int i : model.annotationManager.findMatching(annotationType, name, selectedRecord.getSequenceIndex())) {
            model.editingModel.markPropertyEdited(i);
        }
        return null;
    }


}
