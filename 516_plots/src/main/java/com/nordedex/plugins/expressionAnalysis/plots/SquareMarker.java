/*
 * Draws a scatter marker as an axis-aligned square centred on its point; the diamond marker reuses
 * this shape.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class SquareMarker extends ScatterMarker {
    public SquareMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    public Shape getShape(double defaultSize) {
        return createSquare(location, defaultSize);
    }

    private static final double SQRT2 = Math.sqrt(2.0);
    public static Shape createSquare(Point2D p, double defaultSize) {
        // The side is size×√2, so the half-diagonal equals the size. For example, size 5 gives a
        // side of about 7.07.
        double r = defaultSize * SQRT2;
        return new Rectangle2D.Double(p.getX() - r / 2, p.getY() - r / 2, r, r);
    }

}
