/*
 * Deletes the annotation track with a given name from every annotation group. Any selection on
 * that track is dropped first, and the annotation state and view are refreshed at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;

public class DeleteAnnotationTrack extends EditOperation {

    private String trackName;

    public DeleteAnnotationTrack(String name) {
        this.trackName = name;
    }

    @Override
    public String toString() {
        return "Delete " + trackName;
    }

    @Override
    public EditOperation apply(SequenceViewer context, boolean reverseOperation, boolean modifiesOriginalDocument) {
        // The track selection is removed before the tracks themselves, so the selection never
        // refers to a track that is gone.
        context.selection.removeTrackSelection(trackName);
        for(AnnotationGroup group : context.annotationGroup.getGroups()) {
            for(AnnotationTrack track : group.getAllTracks()) {
                if(track.getSequenceTrack().getName().equals(trackName)) {
                    group.removeTrack(track, context);
                    context.annotationGroup.updateTracks();
                    // Leaving the inner loop after the first match removes at most one track per
                    // group and stops iterating a list that has just been changed; the outer loop
                    // still visits every group.
                    break;
                }
            }
        }
        context.state.refreshAnnotations();
        context.refreshView();
        return null;
    }
}
