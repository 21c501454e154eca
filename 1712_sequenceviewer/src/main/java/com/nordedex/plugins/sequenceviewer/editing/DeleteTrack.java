/*
 * Removes every annotation track with the given name, at most one per track list. The selection is
 * told about the removal first, then the controls are updated and the display refreshed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

public class DeleteTrack extends EditingAction {
    private String trackName;

    public DeleteTrack(String trackName) {
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Delete " + trackName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean now, boolean oneOfMACT) {
        // The selection controller is notified before any track is removed.
        manager.selectionManager.onTrackRemoved(trackName);
        
        List<AnnotationTrackList> annotationLists = manager.annotations.getTrackLists();
        for(AnnotationTrackList annotationList : annotationLists) {
            List<SequenceViewerAnnotationTrack> allTracks = annotationList.getAllTracks();
            for(SequenceViewerAnnotationTrack t : allTracks) {
                // Matching is by the sequence track's exact name; after the first match in a list,
                // the loop moves to the next list.
                if(t.getSequenceTrack().getName().equals(trackName)) {
                    annotationList.removeTrack(t, manager);
                    manager.annotations.onTracksChanged();
                    break;
                }
            }

        }
        manager.controls.updateControls();
        manager.refreshDisplay();
        return null;
    }
}
