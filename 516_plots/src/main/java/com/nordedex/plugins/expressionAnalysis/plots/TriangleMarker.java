/*
 * Draws a scatter marker as a triangle, built by the shared regular-polygon builder with three
 * sides.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;

class TriangleMarker extends ScatterMarker {
    public TriangleMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    public Shape getShape(double defaultSize) {
        return createPolygon(location, defaultSize, 3);
    }
}
