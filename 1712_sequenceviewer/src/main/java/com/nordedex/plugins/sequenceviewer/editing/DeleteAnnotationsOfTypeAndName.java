package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.List;

/**
 * Deletes the selected annotation and every annotation that findMatching returns with the same
 * type and name at the same sequence index. The type and name are read before the wrapper is
 * removed and the annotation deleted. isUndoable looks at the current selection, so its answer
 * follows whatever is selected at call time.
 */
public class DeleteAnnotationsOfTypeAndName extends EditingAction {
    public DeleteAnnotationsOfTypeAndName() {
    }

    public String toString() {
        return "delete annotations of selected type and name";
    }

    private SequenceAnnotationWrapper getSelectedWrapper(SequenceViewerManager manager) {
        List<SequenceAnnotationWrapper> selectedAnnotations = manager.selectionManager.getSelectedAnnotations();
        // A count other than one only sets a status message; execution continues, and with several
        // selected the first one is used.
        if(selectedAnnotations.size() != 1) {
            manager.editing.setStatus("No selected annotation. Got " + selectedAnnotations.size());
        }
        return selectedAnnotations.get(0);
    }

    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        SequenceAnnotationWrapper annotation = getSelectedWrapper(manager);
        // Type and name are captured before the wrapper is removed, since the later search depends
        // on them.
        String type = annotation.getType();
        String name = annotation.getName();
        manager.annotations.removeWrapper(annotation);
        manager.editing.deleteAnnotation(annotation.getSequenceIndex());
        for(int index : manager.annotations.findMatching(type, name, annotation.getSequenceIndex(), false)) {
            manager.editing.deleteAnnotation(index);
        }
        return null;
    }

    @Override
    public boolean isUndoable(SequenceViewerManager manager) {
        // The result depends only on the first selected wrapper being a restriction site.
        SequenceAnnotationWrapper wrapper = getSelectedWrapper(manager);
        return wrapper.isRestrictionSite();
    }
}
