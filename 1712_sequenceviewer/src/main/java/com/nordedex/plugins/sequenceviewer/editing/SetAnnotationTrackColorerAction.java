/*
 * Sets the named colorer on every annotation track that AnnotationTrackMenus.findTracksByName
 * finds for the stored track name. If no track matches, nothing changes; the action always returns
 * null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class SetAnnotationTrackColorerAction extends EditingAction {

    @Override
    public String toString() {
        return "Setting annotation track colorer for " + trackName;
    }

    public SetAnnotationTrackColorerAction(String trackName, String colorer) {
        this.colorer = colorer;
        this.trackName = trackName;
    }

    /**
     * The undo and redo flags are not read.
     */
    public EditingAction apply(SequenceViewerManager sequenceviewermanager, boolean flag, boolean flag1)
    {
        for(SequenceViewerAnnotationTrack tracks : AnnotationTrackMenus.findTracksByName(trackName, sequenceviewermanager))
        {
            tracks.setColorer(colorer);
        }
        return null;
    }

    private String trackName;
    private String colorer;
}
