/*
 * Square plot marker whose outline is sized by a radius around a centre point.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class SquareMarker extends PlotMarker {
    public SquareMarker(double xValue, double yValue, Color color, String tooltip, double radius) {
        super(xValue, yValue, color, tooltip, radius);
    }

    @Override
    public Shape a(double radius) {
        return squareShape(a, radius);
    }

    private static final double SQRT2 = Math.sqrt(2.0);

    public static Shape squareShape(Point2D point2D, double radius) {
        // A side of radius·√2 puts each corner at distance radius from the centre; radius 5 gives
        // a side of about 7.07, reaching 3.54 each way.
        double side = radius*SQRT2;
        return new Rectangle2D.Double(point2D.getX() - side/2.0, point2D.getY() - side/2.0, side, side);
    }
}
