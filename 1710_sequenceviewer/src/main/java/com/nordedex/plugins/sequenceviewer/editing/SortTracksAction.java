/*
 * Sorts the tracks of every non-null annotation track set by a key and refreshes the annotation
 * panel after each set. apply2 ignores the undo flags and returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;

/**
 * Undo-able action to sort tracks by a given key.
 *
 */
public class SortTracksAction extends EditingAction {

    private String sortKey;

    public SortTracksAction(String sortKey) {
        this.sortKey = sortKey;
    }

    public String toString() {
        return "Sorting tracks by " + this.sortKey;
    }

    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        for (AnnotationTrackSet trackSet : owner.annotations.getTrackSets()) {
            if (trackSet != null) {
                trackSet.sortTracksBy(sortKey);
                owner.annotationPanel.refresh(true);
            }

        }
        return null;
    }
}
