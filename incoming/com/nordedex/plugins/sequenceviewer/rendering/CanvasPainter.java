package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Lays the viewer's content out on the canvas and maps between canvas and display points. This
 * base class draws the plain linear layout, where both are the same.
 */
public class CanvasPainter extends DirectGraphicsTransformer {

    /** @return whether this is a special layout (circular or ruler) rather than the plain one */
    public boolean isActive() {
        return false;
    }

    /** @return whether the layout is drawn around a circle */
    public boolean isCircular() {
        return false;
    }

    /** @return the number of rows the layout is drawn in, 0 if it is not split in rows */
    public int getRowCount() {
        return 0;
    }

    /** @return the first layout x shown in the visible rectangle */
    public int getFirstVisibleX(int x, int y, Rectangle visible) {
        return toCanvasPoint(new Point(visible.x + x, visible.y + y)).x;
    }

    /** @return the last layout x shown in the visible rectangle */
    public int getLastVisibleX(int x, int y, Rectangle visible) {
        return toCanvasPoint(new Point((int) visible.getMaxX() + x, (int) visible.getMaxY() + y)).x;
    }

    /** @return the layout point of a display point */
    public Point toCanvasPoint(Point displayPoint) {
        return inverseTransformPoint(displayPoint);
    }

    /** @return the display point of a layout point */
    public Point2D toDisplayPoint(Point layoutPoint) {
        return transformPoint2D(layoutPoint);
    }

    /** Moves a layout point into the range the layout draws; nothing to do for a linear layout. */
    public void adjustPoint(Point layoutPoint) {
    }

    /** @return the layout point at the middle of the visible rectangle */
    public Point getCenterPoint(Rectangle visible) {
        return getCentrePoint(visible);
    }

    public int getScrollX() {
        return getOriginX();
    }

    public int getScrollY() {
        return getOriginY();
    }

    /**
     * @param visible the visible area to print, or null for all
     * @param page    the printable area of the page
     * @return the transform from layout to page
     */
    public AffineTransform createTransform(Rectangle visible, Rectangle2D page) {
        return getTransformFor(visible, page);
    }

    /** @return the number of pages the layout needs when printed at this size */
    public int getPagesRequired(Dimension size, Options options) {
        return 1;
    }
}
