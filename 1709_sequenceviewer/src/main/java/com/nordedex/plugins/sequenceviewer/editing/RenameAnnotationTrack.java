/*
 * Renames every annotation track called oldName to newName across the viewer, then refreshes the
 * track panels and the view.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class RenameAnnotationTrack extends EditOperation {
    private String oldName;
    private String newName;

    public RenameAnnotationTrack(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String toString() {
        // Only the old name is shown.
        return "Rename "+oldName;
    }

    @Override
    public EditOperation apply(SequenceViewerManager viewer, boolean secondary, boolean delaySideEffects) {
        // The lookup by oldName is done before any renaming, and every matching track gets the new
        // name.
        for (SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.getTracksNamed(oldName, viewer)) {
            track.setName2(newName);
        }
        viewer.panels.refreshTracks();
        viewer.refresh();
        return null;
    }
}
