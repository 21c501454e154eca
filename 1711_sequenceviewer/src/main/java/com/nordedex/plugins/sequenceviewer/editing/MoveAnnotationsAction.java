/*
 * Moves annotations of one type into a named track, row by row across the visible annotation
 * range. The selection's track state is cleared and tracks with the target name are refreshed
 * first. Then, for each row, matching annotations are taken from the row's wrappers and from every
 * other loaded track, and the collected list goes to the warning message with the row and target
 * name. Only rows that produced annotations are marked changed, and the warning is shown once
 * after all rows.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.images.WarningMessage;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class MoveAnnotationsAction extends EditAction
{
    private final String type;
    private final String trackName;

    private WarningMessage warning = new WarningMessage("Can't move annotations", "Annotations couldn't be moved since one or more sequences don't support tracks");

    public MoveAnnotationsAction(String type, String trackName)
    {
        this.type = type;
        this.trackName = trackName;
    }

    @Override
    public String toString()
    {
        return "Move " + type + " annotations to track " + trackName;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        context.selection.clearTrackState();


        // With a null trackName, nothing is refreshed and the row wrappers are skipped. Matching
        // annotations in loaded tracks are still collected, because no track name equals null.
        if(trackName != null)
        {
            for(SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.getTracksByName(trackName, context))
            {
                track.refresh(true, ProgressListener.EMPTY, true, null);
            }
        }

        Interval visibleRange = context.annotations.getVisibleRange();
        for(int row = visibleRange.getMin(); row < visibleRange.getMaxExclusive(); row++)
        {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            if(trackName != null)
            {
                for(SequenceAnnotationWrapper wrapper : context.annotations.getWrappers(row, false))
                {
                    if(type.equals(wrapper.getType()))
                    {
                        annotations.add(wrapper.getAnnotation(true));
                        context.annotations.removeAnnotation(wrapper);
                    }
                }
            }

            AnnotationTrackSet sourceTrackSet = context.annotations.getTrackSet(row);

            // collect matching annotations from the other loaded tracks
            if(sourceTrackSet != null)
            {
                for(SequenceViewerAnnotationTrack track : sourceTrackSet.getTracks())
                {
                    // Unloaded tracks are skipped, and the target track itself is excluded, so its
                    // own annotations of this type stay where they are.
                    if(track.isLoaded() && !track.getSequenceTrack().getName().equals(trackName))
                    {
                        for(SequenceAnnotationWrapper wrapper : track.getWrappers())
                        {
                            if(type.equals(wrapper.getType()))
                            {
                                annotations.add(wrapper.getAnnotation(true));
                                context.annotations.removeAnnotation(wrapper);
                            }
                        }
                    }
                }
            }
            // An empty list means nothing matched on this row, so the row is neither marked
            // changed nor added to the warning.
            if(!annotations.isEmpty())
            {
                context.editing.markChanged(row);
                warning.add(context, row, trackName, annotations, !autoDone);
            }
        }

        warning.show(context, autoDone);

        return null;
    }
}
