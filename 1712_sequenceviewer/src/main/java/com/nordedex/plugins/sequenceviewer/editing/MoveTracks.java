/*
 * Reorders the annotation tracks of one sequence: apply hands the old and new track positions and
 * the insert index to that sequence's AnnotationTrackList.moveTracks, repaints, and returns null.
 * isRefreshable is overridden to return false.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;

import java.util.List;

public class MoveTracks extends EditingAction {

    private int sequenceIndex;
    private List<AnnotationPosition> oldTracks;
    private List<AnnotationPosition> newTracks;
    private int insertIndex;

    public MoveTracks(int sequenceIndex, List<AnnotationPosition> oldTracks, List<AnnotationPosition> newTracks, int insertIndex) {
        this.sequenceIndex = sequenceIndex;
        this.oldTracks = oldTracks;
        this.newTracks = newTracks;
        this.insertIndex = insertIndex;
    }

    @Override
    public String toString() {
        return "Moving tracks for sequence " + sequenceIndex;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        AnnotationTrackList trackList = manager.annotations.getTrackList(sequenceIndex);
        // The track list is used without a null check, so sequenceIndex must refer to a sequence
        // that has one; MoveAnnotationsToTrack checks the same call for null.
        trackList.moveTracks(oldTracks, newTracks, manager, insertIndex);
        manager.repainter.repaint(true);
        return null;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
