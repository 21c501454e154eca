package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Keeps the viewer's selection in step with its sequences and annotations.
 */
public class SelectionHelper {
    private final SequenceViewerManager viewer;

    public SelectionHelper(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /** Checks the selection against the viewer after its layout changed, dropping what no longer exists. */
    public void update() {
        viewer.selectionManager.getSelectionState().revalidate(viewer);
    }
}
