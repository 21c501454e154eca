/*
 * Sorts the tracks of every annotation track list the manager holds by the given sort key,
 * repainting after each list is sorted. Null lists are skipped, and the action returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;

import java.util.Iterator;

public class SortTracksAction
    extends EditingAction
{

    public SortTracksAction(String sortBy)
    {
        this.sortBy = sortBy;
    }

    public String toString()
    {
        return "Sorting tracks by " + sortBy;
    }

    public EditingAction apply(SequenceViewerManager sequenceviewermanager, boolean flag, boolean flag1)
    {
        Iterator iterator = sequenceviewermanager.annotations.getTrackLists().iterator();
        // Works as a plain while loop over the iterator: break ends it once no lists remain.
        do
        {
            if(!iterator.hasNext())
                break;
            AnnotationTrackList annotationtracklist = (AnnotationTrackList)iterator.next();
            if(annotationtracklist != null)
            {
                annotationtracklist.sortTracks(sortBy);
                // Repaints once per sorted list, so several lists mean several repaint calls.
                sequenceviewermanager.repainter.repaint(true);
            }
        } while(true);
        return null;
    }

    private String sortBy;
}
