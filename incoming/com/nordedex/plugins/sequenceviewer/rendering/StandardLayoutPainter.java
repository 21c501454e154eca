package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Paints the standard linear layout of the viewer.
 */
public class StandardLayoutPainter extends CanvasPainter {
}
