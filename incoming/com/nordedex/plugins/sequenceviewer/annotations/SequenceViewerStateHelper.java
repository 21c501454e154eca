package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

/**
 * Restores the annotation part of a saved viewer state.
 */
public final class SequenceViewerStateHelper {
    private SequenceViewerStateHelper() {
    }

    /** Puts the annotation tracks back the way they were in the state. */
    public static void restoreState(SequenceViewerState state, SequenceViewerManager manager) {
        AnnotationTrackSet.applyState(state, manager);
    }
}
