/*
 * Renames every annotation track named oldName to newName, across the tracks returned by
 * AnnotationTrackMenus.findTracksByName, then refreshes the controls' names and the display so the
 * new name is shown.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class RenameTrackAction extends EditingAction {
    private String oldName, newName;

    public RenameTrackAction(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String toString() {
        return "Rename "+oldName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean advanced, boolean inline) {
        // Rename all tracks with the specified name
        for(SequenceViewerAnnotationTrack track : AnnotationTrackMenus.findTracksByName(oldName, controller)) {
            track.setName(newName);
        }

        // Runs once, after all matching tracks have been renamed.
        controller.controls.refreshNames();
        controller.refreshDisplay();
        
        return null;
    }
}
