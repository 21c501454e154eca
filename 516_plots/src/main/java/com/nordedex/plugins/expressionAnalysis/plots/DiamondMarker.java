/*
 * Draws a scatter marker as a diamond: the square marker's shape at the same point, turned 45
 * degrees about its centre.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

class DiamondMarker extends ScatterMarker {
    public DiamondMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    public Shape getShape(double defaultSize) {
        return createDiamond(location, defaultSize);
    }

    public static Shape createDiamond(Point2D p, double defaultSize) {
        // The rotation is about p, so the centre stays fixed. The square's half-diagonal,
        // size×√2×√2/2 = size, becomes the diamond's reach up, down and sideways.
        return new Path2D.Double(SquareMarker.createSquare(p, defaultSize)).createTransformedShape(AffineTransform.getRotateInstance(Math.PI / 4, p.getX(), p.getY()));
    }

}
