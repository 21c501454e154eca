package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * The graphics transformer used when the layout is scaled: x is compressed by a fixed factor
 * about the origin, y is unchanged.
 */
public class ScaledGraphicsTransformer extends DirectGraphicsTransformer {
    private static final double SCALE = 1.3;

    @Override
    public Point transformPoint(Point2D point) {
        return new Point((int) (getOriginX() + (point.getX() - getOriginX()) / SCALE), (int) point.getY());
    }

    @Override
    public Point inverseTransformPoint(Point point) {
        return new Point((int) (getOriginX() + (point.x - getOriginX()) * SCALE), point.y);
    }

    @Override
    public Dimension fitDimension(Dimension preserved, Dimension discarded) {
        return new Dimension((int) (preserved.width / SCALE), preserved.height);
    }
}
