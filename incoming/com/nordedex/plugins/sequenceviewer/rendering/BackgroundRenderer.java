package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * Paints the background of the viewer canvas.
 */
public class BackgroundRenderer {
    private final SequenceViewer2 viewer;

    public BackgroundRenderer(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }
}
