package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

/**
 * Deletes all annotations of one type across all sequences, matching exactly or not according to
 * matchExact, after deselecting the selected annotation if its type equals the given type.
 */
public class DeleteAnnotationsOfType extends EditingAction {
    public final String type;
    private final boolean matchExact;

    public DeleteAnnotationsOfType(String type, boolean matchExact) {
        this.type = type;
        this.matchExact = matchExact;
    }

    public String toString() {
        return "delete annotations of type " + type;
    }

    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        SequenceAnnotationWrapper annotation = manager.selectionManager.getSelectedAnnotation();
        // The selection test always uses exact equality, whatever matchExact says.
        if(annotation != null && annotation.getType().equals(type)) {
            manager.selectionManager.deselectAnnotation(annotation);
        }
        // A null name and -2 are passed to findMatching as they stand.
        for(int index : manager.annotations.findMatching(type, null, -2, matchExact)) {
            manager.editing.deleteAnnotation(index);
        }
        return null;
    }

    @Override
    public boolean isUndoable(SequenceViewerManager manager) {
        // Only the exact string "restriction site" makes this undoable.
        return "restriction site".equals(type);
    }
}
