/*
 * Shows or hides all annotation tracks with a given name. apply deselects that track, sets each
 * match's visibility while collecting their annotation types and summing their annotation counts,
 * then updates the shared AnnotationType visibility only when one type is involved and its count
 * matches that sum.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.HashSet;
import java.util.Set;

import jebl.util.ProgressListener;

public class SetTrackVisibilityAction extends EditingAction {

    @Override
    public String toString() {
        return "Set Visibility of " + trackName + " to " + visible;
    }

    public SetTrackVisibilityAction(String trackName, boolean visible) {
        this.trackName = trackName;
        this.visible = visible;
    }

    public EditingAction apply(SequenceViewerManager sequenceviewermanager, boolean flag, boolean flag1)
    {
        int totalCount = 0;
        // Deselection happens before the visibility change, covering the hide case.
        sequenceviewermanager.selectionManager.deselectTrack(trackName);
        Set<String> allTypes = new HashSet<String>();
        for(SequenceViewerAnnotationTrack tracks : AnnotationTrackMenus.findTracksByName(trackName, sequenceviewermanager))
        {
            tracks.setVisible(visible, ProgressListener.EMPTY, true);
            allTypes.addAll(tracks.getAnnotationTypes());
            totalCount += tracks.getAnnotationCount();
        }
        // For example, two tracks holding 3 and 2 annotations of one type give 5; if that type's
        // count is 5 its visible flag follows, but if it is 7 the flag is left as is. With no
        // matching tracks the set is empty and this is skipped.
        if(allTypes.size() == 1)
        {
            String type = allTypes.iterator().next();
            AnnotationType at = sequenceviewermanager.annotations.getAnnotationType(type);
            if(at.count == totalCount)
                at.visible = visible;
        }
        sequenceviewermanager.annotations.refreshAnnotations();
        return null;
    }

    public boolean isRefreshable()
    {
        return false;
    }

    private String trackName;
    private boolean visible;
}
