package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Point;

/**
 * Converts between sequence positions (column, line) and screen points.
 */
public interface GraphicsPainter {

    /** @return the number of columns the sequence takes */
    int getSequenceLength();

    /** @return the screen point of a (column, line) sequence point */
    Point toScreen(Point sequencePoint);

    /** @return the (column, line) sequence point of a screen point */
    Point toSequence(Point screenPoint);
}
