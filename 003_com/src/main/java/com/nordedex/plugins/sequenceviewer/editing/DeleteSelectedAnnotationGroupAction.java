/*
 * Removes the selected annotation and refreshes its row, plus every row the annotation store
 * returns for the annotation's "annotation group" qualifier. When nothing is selected, a message
 * is shown and nothing changes.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

public class DeleteSelectedAnnotationGroupAction extends EditingAction {

    @Override
    public String toString() {
        return "delete annotations of selected group";
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        EditableAnnotation info = viewer.selection.getSelectedAnnotation();
        if (info == null) {
            viewer.editor.showMessage("No selected annotation");
            return null;
        }
        // The group qualifier is read before removal. The annotation's position is still used for
        // the row refresh and the group lookup afterwards.
        String group = info.getQualifierValue("annotation group");
        viewer.annotations.removeAnnotation(info);
        viewer.editor.refreshRow(info.getPosition());
        for(int p : viewer.annotations.findIndicesInGroup(group, info.getPosition())) {
            viewer.editor.refreshRow(p);
        }
        return null;
    }
}
