/*
 * Deletes the currently selected annotation and refreshes its row, or shows a message when nothing
 * is selected. No undo action is returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

public class DeleteAnnotationAction extends EditingAction {

    @Override
    public String toString() {
        return "delete annotation";
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        EditableAnnotation ea = viewer.selection.getSelectedAnnotation();
        if (ea == null) {
            viewer.editor.showMessage("No selected annotation");
        }
        else {
            viewer.annotations.removeAnnotation(ea);
            // The annotation's position serves as the row index to refresh.
            viewer.editor.refreshRow(ea.getPosition());
        }
        return null;
    }

}
