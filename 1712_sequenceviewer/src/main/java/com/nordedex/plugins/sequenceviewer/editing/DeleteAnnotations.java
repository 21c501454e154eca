package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deletes a fixed list of annotations identified by AnnotationPosition. Positions are resolved to
 * wrappers against the manager's current state each time apply or isUndoable runs. Each wrapper is
 * updated with false. It is then removed as a sequence annotation when its key index is
 * non-negative, or deleted with deleteAnnotation otherwise. Tracks are refreshed once at the end.
 */
public class DeleteAnnotations extends EditingAction {

    /**
     * Clones the input so that we don't suffer problems if the input collection is mutated after calling this
     * constructor
     * @param annotations A collection of positions specifying annotations to delete (copied into a list internally)
     */
    public DeleteAnnotations(List<AnnotationPosition> annotations) {
        this.annotations = new ArrayList<AnnotationPosition>(annotations);
    }

    /**
     * Arrays.asList only wraps the array; the other constructor then copies it.
     */
    public DeleteAnnotations(AnnotationPosition... annotations) {
        this(Arrays.asList(annotations));
    }

    public String toString() {
        return "delete annotations";
    }

    /**
     * Yields one wrapper per position in list order, duplicates included.
     */
    private List<SequenceAnnotationWrapper> resolveWrappers(SequenceViewerManager manager) {
        List<SequenceAnnotationWrapper> selectedWrappers = new ArrayList<SequenceAnnotationWrapper>();
        for(AnnotationPosition coordinate : annotations) {
            selectedWrappers.add(manager.annotations.getWrapper(coordinate));
        }
        return selectedWrappers;
    }

    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        List<SequenceAnnotationWrapper> selectedWrappers = resolveWrappers(manager);
        for(SequenceAnnotationWrapper annotation : selectedWrappers) {
            manager.annotations.updateWrapper(annotation, false);
            if(annotation.getKey().getIndex() >= 0) { // if sequence specific annotation
                manager.editing.removeSequenceAnnotation(annotation.getSequenceIndex());
            } else {
                manager.editing.deleteAnnotation(annotation.getSequenceIndex());
            }
        }
        manager.annotations.refreshTracks();
        return null;
    }

    /**
     * Undo is offered only if every resolved wrapper is a restriction site; an empty list passes
     * the loop and returns true.
     */
    public boolean isUndoable(SequenceViewerManager manager) {
        List<SequenceAnnotationWrapper> selectedWrappers = resolveWrappers(manager);
        for(SequenceAnnotationWrapper wrapper : selectedWrappers) {
            if(!wrapper.isRestrictionSite()) { // Only deleting restriction sites can be undone
                return false;
            }
        }
        return true;
    }

    /**
     * Never reassigned or modified after the constructor's copy.
     */
    private final List<AnnotationPosition> annotations;
}
