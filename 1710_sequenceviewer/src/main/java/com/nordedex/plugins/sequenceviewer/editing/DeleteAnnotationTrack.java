/*
 * Removes the annotation track named trackName. Cursor regions for that track are dropped first,
 * then each track set is searched and its tracks refreshed after a removal. The annotation view
 * and the whole viewer are refreshed last.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

public class DeleteAnnotationTrack extends EditingAction {
    private String trackName;

    public DeleteAnnotationTrack(String trackName) {
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Delete " + trackName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean fullUndo, boolean fullRedo) {
        context.cursorMover.removeRegionsForTrack(trackName);
        List<AnnotationTrackSet> tracks = context.annotations.getTrackSets();
        for (AnnotationTrackSet trackSet : tracks) {
            List<SequenceViewerAnnotationTrack> subTracks = trackSet.getAllTracks();
            for (SequenceViewerAnnotationTrack track : subTracks) {
                // Tracks match on the name in their track data; the break leaves the sub-track
                // loop right after a removal, so at most one track per set is removed.
                if (track.getTrackData().getName().equals(trackName)) {
                    trackSet.removeTrack(track, context);

                    context.annotations.refreshTracks();
                    break;
                }
            }
        }
        context.annotationView.update();
        context.refreshAll();
        return null;
    }

    /**
     * Always reports that it cannot apply.
     */
    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
