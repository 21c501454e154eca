package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

/**
 * Paints extra marks over the main region of the canvas.
 */
public class RendererHelper {
    private final SequenceViewerController viewer;

    public RendererHelper(SequenceViewerController viewer) {
        this.viewer = viewer;
    }
}
