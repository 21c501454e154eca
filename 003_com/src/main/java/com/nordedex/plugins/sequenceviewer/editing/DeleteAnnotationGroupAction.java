/*
 * Deletes the annotations of every type listed in a named annotation group. It does this by
 * running a DeleteAnnotationTypeAction for each type with the same viewer and undo flag. An
 * unknown group name changes nothing. The nested actions' return values are dropped and null is
 * returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

public class DeleteAnnotationGroupAction extends EditingAction {
    public final String groupName;

    public DeleteAnnotationGroupAction(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "delete annotations in group "+groupName;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        String name = groupName;
        SequenceAnnotationGroup group = viewer.annotations.getGroup(name);
        if(group != null) {
            for(String type : group.getAnnotationTypes()) {
                new DeleteAnnotationTypeAction(type).execute(viewer, isUndo);
            }
        }
        return null;
    }
}
