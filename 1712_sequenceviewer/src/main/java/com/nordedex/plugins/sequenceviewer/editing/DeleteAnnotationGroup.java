/*
 * Deletes the selected annotation together with every annotation that manager.annotations finds in
 * the same group for the same sequence index. The group is read before the wrapper is removed and
 * the annotation is deleted. With nothing selected, only a status message is set.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class DeleteAnnotationGroup extends EditingAction {

    public DeleteAnnotationGroup() {
    }

    public String toString() {
        return "delete annotations of selected group";
    }

    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        SequenceAnnotationWrapper annotation = manager.selectionManager.getSelectedAnnotation();
        if(annotation == null) {
            manager.editing.setStatus("No selected annotation");
            return null;
        }
        String group = annotation.getGroupOrEmpty();
        manager.annotations.removeWrapper(annotation);
        manager.editing.deleteAnnotation(annotation.getSequenceIndex());
        for(int index : manager.annotations.findInGroup(group, annotation.getSequenceIndex())) {
            manager.editing.deleteAnnotation(index);
        }
        return null;
    }
}
