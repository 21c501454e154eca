package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Draws the vertical layout of the viewer.
 */
public class VerticalRenderer {
    private final SequenceViewerManager viewer;

    public VerticalRenderer(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
