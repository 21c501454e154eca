package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Holds the painter that draws the viewer canvas.
 */
public class CanvasPainterController {
    private final SequenceViewerManager viewer;

    public CanvasPainterController(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }
}
