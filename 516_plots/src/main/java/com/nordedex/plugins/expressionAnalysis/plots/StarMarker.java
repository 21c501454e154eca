/*
 * Draws a scatter marker as a five-pointed star. Its outer points reach the given size from the
 * point, and its inner corners reach half of it.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;

class StarMarker extends ScatterMarker {
    public StarMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    public Shape getShape(double defaultSize) {
        return createStar(location, defaultSize);
    }

    public static Shape createStar(Point2D p, double defaultSize) {
        return StarShapes.createStar(p, defaultSize / 2, defaultSize, 5);
    }

}
