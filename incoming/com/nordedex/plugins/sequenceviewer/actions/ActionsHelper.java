package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Keeps the viewer's actions in step with its state.
 */
public class ActionsHelper {
    private final SequenceViewerManager viewer;

    public ActionsHelper(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
