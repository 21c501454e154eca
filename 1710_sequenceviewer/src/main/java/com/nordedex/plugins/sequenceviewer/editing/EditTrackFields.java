/*
 * Gives every track named trackName, as found by
 * SequenceViewerAnnotationTrackActions.findTracksByName, the stored qualifiers. Each updated track
 * is then marked changed in the editor by its track id.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

public class EditTrackFields extends EditingAction {
    private String trackName;
    /**
     * Stored as passed; the same list is handed to every matched track.
     */
    private List<SequenceAnnotationQualifier> qualifiers;

    public EditTrackFields(String trackName, List<SequenceAnnotationQualifier> qualifiers) {
        this.trackName = trackName;
        this.qualifiers = qualifiers;
    }

    @Override
    public String toString() {
        return "Edit Fields for " + trackName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean fullUndo, boolean fullRedo) {
        List<SequenceViewerAnnotationTrack> tracks = SequenceViewerAnnotationTrackActions.findTracksByName(trackName, context);
        for (SequenceViewerAnnotationTrack track : tracks) {
            track.setQualifiers(qualifiers);
            context.editor.markTrackChanged(track.getTrackId());
        }
        return null;
    }
}
