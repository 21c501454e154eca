package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Point2D;

/**
 * The alternative graphics transformer of the viewer: draws the linear layout around a circle.
 */
public class CursorGlyphRenderer extends CircularGraphicsTransformer {
    private Component overlay;

    /**
     * Where a transformed shape is drawn relative to its own origin.
     */
    public static class GlyphOffset {
        public final int offsetX;
        public final int offsetY;

        public GlyphOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /** Sets the component shown over the circle, or null for none. */
    public void setOverlay(Component overlay) {
        this.overlay = overlay;
    }

    public Component getOverlay() {
        return overlay;
    }

    /** @return the offset of the polygon once transformed onto the circle */
    public GlyphOffset getOffsetFor(Polygon polygon, boolean closePolygon) {
        ShapeWithOffset shape = transformPolygon(polygon, closePolygon);
        return new GlyphOffset(shape.offsetX, shape.offsetY);
    }

    /** @return the screen point of a layout point */
    public Point toScreen(Point2D layoutPoint) {
        return transformPoint(layoutPoint);
    }

    public boolean fitsWidth(DimensionWithDoublePrecision requiredSize, Dimension bestFit) {
        return fitsWithin(requiredSize, bestFit);
    }

    public double getCenterX() {
        return getCentreX();
    }

    public double getCenterY() {
        return getCentreY();
    }
}
