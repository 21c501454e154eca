/*
 * Removes each annotation track whose sequence track name equals trackName from every track set,
 * then rebuilds the layout and refreshes the view. The selection drops the track first. Each track
 * set is scanned separately, and at most one matching track per set is removed before the track
 * views update. The action returns null and never coalesces, so each deletion stays a separate
 * step.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class DeleteTrackAction extends EditAction
{
    private String trackName;

    public DeleteTrackAction(String trackName)
    {
        this.trackName = trackName;
    }

    @Override
    public String toString()
    {
        return "Delete " + trackName;
    }

    @Override
    public EditAction apply2(SequenceViewerManager context, boolean undo, boolean autoDone)
    {
        context.selection.excludeTrack(trackName);

        for(AnnotationTrackSet trackSet : context.annotations.getTrackSets())
        {
            for(SequenceViewerAnnotationTrack track : trackSet.getTracks())
            {
                if(track.getSequenceTrack().getName().equals(trackName))
                {
                    trackSet.removeTrack(track, context);
                    context.annotations.updateTrackViews();
                    break;
                }
            }
        }

        // Layout is invalidated only once, after all sets are processed, so a deletion that
        // touches several sets causes a single relayout and refresh.
        context.layout.invalidate();
        context.refresh();


        return null;
    }


    @Override
    public boolean canCoalesceWith(SequenceViewerManager context)
    {
        return false;
    }
}
