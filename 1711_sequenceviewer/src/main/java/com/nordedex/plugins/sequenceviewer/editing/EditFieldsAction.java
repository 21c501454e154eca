/*
 * Sets the qualifier list given at construction on every annotation track with the given name, and
 * marks each touched track's index as changed in the editing state.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.List;

public class EditFieldsAction extends EditAction
{
    private String trackName;
    private List<SequenceAnnotationQualifier> qualifiers;

    public EditFieldsAction(String trackName, List<SequenceAnnotationQualifier> qualifiers)
    {
        this.trackName = trackName;
        this.qualifiers = qualifiers;
    }

    @Override
    public String toString()
    {
        return "Edit Fields for " + trackName;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        // Tracks are matched by name, so several tracks that share the name all receive the same
        // list; if none match, nothing is set or marked.
        for(SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.getTracksByName(trackName, context))
        {
            track.setQualifiers(qualifiers);
            context.editing.markChanged(track.getIndex());
        }
        return null;
    }
}
