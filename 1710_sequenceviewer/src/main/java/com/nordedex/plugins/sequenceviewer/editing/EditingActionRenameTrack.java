/*
 * Renames annotation tracks: every track that findTracksByName returns for the old name gets the
 * new name, after which the annotation panel's track list and the view are refreshed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class EditingActionRenameTrack extends EditingAction {
    private String oldName;
    private String newName;

    public EditingActionRenameTrack(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String toString() {
        return "Rename " + oldName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {
        for(SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.findTracksByName(oldName, context)) {
            track.setTrackName(newName);
        }

        // The refresh follows the loop, so the panel and layout are rebuilt once with the new
        // names, and it also runs when no track matched.
        context.annotationPanel.refreshTracks();
        context.revalidateView();

        return null;
    }
}
