/*
 * Non-undoable action that shows or hides every annotation track with a given name, after first
 * clearing any selection in that track. Afterwards it sets the owning group's visibility when the
 * matched tracks make up the whole group, then refreshes annotations.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.HashSet;
import java.util.Set;

import jebl.util.ProgressListener;

public class SetTrackVisibilityAction extends EditingAction {

    private String trackName;
    private boolean visible;

    public SetTrackVisibilityAction(String trackName, boolean visible) {
        super();
        this.trackName = trackName;
        this.visible = visible;
    }

    public String toString() {
        return "Set Visibility of " + this.trackName + " to " + this.visible;
    }
    
    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        owner.selectionManager.clearTrackSelection(this.trackName);
        Set<String> tracksToMask = new HashSet<String>();
        // Sums the track counts of all matched tracks, to compare against the group's size below.
        int countTotalTracks = 0;
        for (SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.findTracksByName(this.trackName, owner)) {
            track.setVisible(this.visible, ProgressListener.EMPTY, true, null);
            tracksToMask.addAll(track.getGroupNames());
            countTotalTracks += track.getTrackCount();
        }
        // If every track of a single group was changed, the group itself takes the new visibility
        if (tracksToMask.size() == 1) {
            AnnotationTrackGroup isAllTracks = owner.annotations.getTrackByName(tracksToMask.iterator().next());
            if (isAllTracks.trackCount == countTotalTracks) {
                isAllTracks.visible = this.visible;
            }
        }
        owner.annotations.refresh();
        return null;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }
}
