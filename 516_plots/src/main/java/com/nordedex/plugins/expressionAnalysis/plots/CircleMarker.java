/*
 * Draws a scatter marker as a circle centred on its point. The size passed in is the radius, so
 * the circle's width is twice that size.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

class CircleMarker extends ScatterMarker {
    public CircleMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    public Shape getShape(double defaultSize) {
        return createCircle(location, defaultSize);
    }

    /**
     * Builds the bounding box by going one radius left and up from p. For example, size 3 at
     * (10,10) gives a 6×6 box starting at (7,7).
     */
    public static Shape createCircle(Point2D p, double defaultSize) {
        double r = defaultSize;
        return new Ellipse2D.Double(p.getX() - r, p.getY() - r, r * 2, r * 2);
    }

}
