/*
 * Applies a colorer key and colour map to every annotation track found under a given name in the
 * viewer. apply2 ignores both flags, so the same assignment runs on apply, undo or redo, and it
 * returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.awt.Color;
import java.util.Map;

/**
 * Undoable action to set the colorer of an annotation track
 *
 */
public class SetColorerAction extends EditingAction {

    private String colorerKey;
    private String trackName;
    /**
     * Maps double keys to colours; the reference passed to the constructor is what each matching
     * track receives.
     */
    private Map<Double, Color> colorMap;

    public SetColorerAction(String trackName, String colorerKey, Map<Double, Color> colorMap) {
        super();
        this.colorerKey = colorerKey;
        this.trackName = trackName;
        this.colorMap = colorMap;
    }

    public String toString() {
        return "Setting annotation track colorer for " + trackName;
    }
    
    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        for (SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.findTracksByName(trackName, owner)) {
            track.setColorer(colorerKey, colorMap);
        }
        return null;
    }
}
