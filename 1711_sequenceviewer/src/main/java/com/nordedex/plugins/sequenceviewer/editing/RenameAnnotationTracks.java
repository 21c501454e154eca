/*
 * Renames every track that getTracksNamed returns for oldName to newName. It then refreshes the
 * view components and reports the track change to the context. toString shows only the old name.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class RenameAnnotationTracks extends EditAction {

    private String oldName;
    private String newName;

    public RenameAnnotationTracks(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String toString() {
        return "Rename " + oldName;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean setModified, boolean isUndoing) {
        for(SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.getTracksNamed(oldName, context)) {
            track.setName(newName);
        }
        context.viewComponents.refresh();
        context.annotationTracksChanged();
        return null;
    }
}
