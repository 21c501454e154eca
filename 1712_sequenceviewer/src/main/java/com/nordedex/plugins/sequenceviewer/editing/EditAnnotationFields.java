/*
 * Sets the given qualifiers list on every track found by name and marks each track's sequence as
 * edited. The same list reference is handed to each track.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

public class EditAnnotationFields extends EditingAction {
    private String trackName;
    private List<SequenceAnnotationQualifier> qualifiers;

    public EditAnnotationFields(String trackName, List<SequenceAnnotationQualifier> qualifiers) {
        this.trackName = trackName;
        this.qualifiers = qualifiers;
    }

    @Override
    public String toString() {
        return "Edit Fields for " + trackName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean refreshNow, boolean oneOfMany) {
        List<SequenceViewerAnnotationTrack> t = AnnotationTrackMenus.findTracksByName(trackName, manager);
        for(SequenceViewerAnnotationTrack track : t) {
            track.setQualifiers(qualifiers);
            // Marks the edit per sequence index, so several matched tracks on one sequence mark
            // that index more than once.
            manager.editing.markTrackEditedAt(track.getSequenceIndex());
        }
        return null;
    }
}
