package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

/**
 * Draws what lies over the sequences, such as the drag outline.
 */
public class OverlayRenderer {
    private final SequenceViewerController viewer;

    public OverlayRenderer(SequenceViewerController viewer) {
        this.viewer = viewer;
    }
}
