package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

/**
 * Deletes every annotation of one type within a named track. The selected annotation is deselected
 * first, but only if it has the same type and its track, looked up by key, exists and has the same
 * name. Each index that findIndices returns is then passed to deleteAnnotation, and the controls
 * and display are updated.
 */
public class DeleteAnnotationsInTrack extends EditingAction {
    private final String trackName;
    private final AnnotationType annotationType;

    public DeleteAnnotationsInTrack(String trackName, AnnotationType annotationType) {
        this.trackName = trackName;
        this.annotationType = annotationType;
    }

    public String toString() {
        return "delete all " + annotationType.name + " annotations in track " + trackName + "";
    }

    public EditingAction apply(final SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        SequenceAnnotationWrapper annotation = manager.selectionManager.getSelectedAnnotation();
        // A matching type alone is not enough; the annotation must also belong to this track
        // before it is deselected.
        if(annotation != null && annotation.getType().equals(annotationType.name)) {
            SequenceViewerAnnotationTrack track = manager.annotations.getTrack(annotation.getKey());
            if(track != null && track.getTrackInfo().getName().equals(trackName)) {
                manager.selectionManager.deselectAnnotation(annotation);
            }
        }
        // The index list is computed once before the deletions run.
        for(int index : manager.annotations.findIndices(annotationType.name, trackName)) {
            manager.editing.deleteAnnotation(index);
        }
        // The controls are updated before the display refresh, after all deletions have finished.
        manager.controls.updateControls();
        manager.refreshDisplay();

        return null;
    }
}
