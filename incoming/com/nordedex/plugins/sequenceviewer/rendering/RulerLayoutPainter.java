package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Paints the ruler layout of the viewer: the linear layout, as a special layout.
 */
public class RulerLayoutPainter extends CanvasPainter {

    @Override
    public boolean isActive() {
        return true;
    }
}
