package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Draws the horizontal (linear) layout of the viewer.
 */
public class HorizontalRenderer {
    private final SequenceViewerManager viewer;

    public HorizontalRenderer(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
