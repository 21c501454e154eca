/*
 * A Runnable that adds an annotation track, used when a track toggle is switched on. It first asks
 * AnnotationTrackSet.confirmEditing for the action's track. Only if that returns true does it
 * submit an adding AnnotationEdit to the manager's editing.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit;

class AddAnnotationEditRunnable implements Runnable {
    final SequenceViewerTrackOptions.TrackAction action;

    AddAnnotationEditRunnable(SequenceViewerTrackOptions.TrackAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        final String trackName = action.trackName;
        // When confirmation is refused, no edit is made and the caller's toggle is left as it is.
        if(!AnnotationTrackSet.confirmEditing(trackName, action.owner.manager, false, false)) {
            return; //otherwise, editing cancelled...
        }

        AnnotationEdit addEdit = new AnnotationEdit(trackName, true);
        action.owner.manager.editing.performEdit(addEdit);
    }
}
