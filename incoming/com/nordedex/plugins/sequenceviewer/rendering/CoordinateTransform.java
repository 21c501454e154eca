package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * Maps the plain (linear) layout of the viewer onto the screen and draws through that mapping.
 * This base class maps every point to itself; subclasses bend or skew the layout.
 */
public abstract class CoordinateTransform {
    private int originX;
    private int originY;

    /** Sets the top left of the visible area, in plain coordinates. */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOffsetX() {
        return originX;
    }

    public int getOffsetY() {
        return originY;
    }

    /** @return whether the layout is drawn around a circle */
    public boolean isCircular() {
        return false;
    }

    /** @return the screen point of a plain point */
    public Point transform(Point p) {
        return new Point(p);
    }

    /** @return the plain point of a screen point */
    public Point inverseTransform(Point p) {
        return new Point(p);
    }

    public Point toScreen(Point plain) {
        return transform(plain);
    }

    public Point toPlain(Point screen) {
        return inverseTransform(screen);
    }

    /** Moves a plain point into the range the transform draws; nothing to do for a linear layout. */
    public void adjust(Point plain) {
    }

    /** @return the number of plain columns laid around the layout, or 0 if it is not wrapped */
    public int getExtent() {
        return 0;
    }

    /** @return the plain point at the middle of the visible screen rectangle */
    public Point getVisibleCenter(Rectangle visible) {
        return toPlain(new Point((int) visible.getCenterX(), (int) visible.getCenterY()));
    }

    /** @return the first plain column visible in the screen rectangle */
    public int getVisibleStart(int x, int y, Rectangle visible) {
        return toPlain(new Point(visible.x + x, visible.y + y)).x;
    }

    /** @return the last plain column visible in the screen rectangle */
    public int getVisibleEnd(int x, int y, Rectangle visible) {
        return toPlain(new Point((int) visible.getMaxX() + x, (int) visible.getMaxY() + y)).x;
    }

    /** @return the screen size of a plain size */
    public Dimension transformDimension(Dimension input, Dimension selectionSize) {
        return new Dimension(input);
    }

    /** @return the screen rectangles covering a plain rectangle */
    public List<Rectangle> mapRectangles(Rectangle rect) {
        return Collections.singletonList(rect);
    }

    /** @return the first column of start..end to draw within the rectangle */
    public int getStart(int start, int end, Rectangle r) {
        return start;
    }

    /** @return the last column of start..end to draw within the rectangle */
    public int getEnd(int start, int end, Rectangle r) {
        return end;
    }

    /**
     * @param visible the visible area to print, or null for all
     * @param area    where the output goes
     * @return the transform from plain coordinates to the output area
     */
    public AffineTransform createTransform(Rectangle visible, Rectangle2D area) {
        AffineTransform transform = AffineTransform.getTranslateInstance(area.getX(), area.getY());
        if (visible != null) {
            transform.translate(-visible.x, -visible.y);
        }
        return transform;
    }

    /** @return the number of pages needed to print the layout at the given page size */
    public int getPageCount(Dimension pageSize, Options options) {
        return 1;
    }

    public void drawPolygon(Graphics2D g, Polygon polygon) {
        g.drawPolygon(mapPolygon(polygon));
    }

    public void fillPolygon(Graphics2D g, Polygon polygon) {
        g.fillPolygon(mapPolygon(polygon));
    }

    public void drawLine(Graphics2D g, int x1, int y1, int x2, int y2) {
        Point a = transform(new Point(x1, y1));
        Point b = transform(new Point(x2, y2));
        g.drawLine(a.x, a.y, b.x, b.y);
    }

    public void drawQuad(Graphics2D g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.draw(quad(x0, y0, x1, y1, x2, y2));
    }

    public void fillQuad(Graphics2D g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.fill(quad(x0, y0, x1, y1, x2, y2));
    }

    public void drawShape(Graphics2D g, int x, int y, int w, int h) {
        drawPolygon(g, rectangle(x, y, w, h));
    }

    public void fillShape(Graphics2D g, int x, int y, int w, int h) {
        fillPolygon(g, rectangle(x, y, w, h));
    }

    public void drawRectangle(Graphics2D g, int minX, int minY, int width, int height) {
        drawPolygon(g, rectangle(minX, minY, width, height));
    }

    public void fillRectangle(Graphics2D g, int minX, int minY, int width, int height) {
        fillPolygon(g, rectangle(minX, minY, width, height));
    }

    public void clipRectangle(Graphics2D g, int minX, int minY, int width, int height) {
        g.clip(mapPolygon(rectangle(minX, minY, width, height)));
    }

    public void drawString(Graphics2D g, String text, int x, int y) {
        Point p = transform(new Point(x, y));
        g.drawString(text, p.x, p.y);
    }

    private Polygon mapPolygon(Polygon polygon) {
        Polygon mapped = new Polygon();
        for (int i = 0; i < polygon.npoints; i++) {
            Point p = transform(new Point(polygon.xpoints[i], polygon.ypoints[i]));
            mapped.addPoint(p.x, p.y);
        }
        return mapped;
    }

    private java.awt.Shape quad(int x0, int y0, int x1, int y1, int x2, int y2) {
        Point a = transform(new Point(x0, y0));
        Point b = transform(new Point(x1, y1));
        Point c = transform(new Point(x2, y2));
        java.awt.geom.QuadCurve2D.Double curve = new java.awt.geom.QuadCurve2D.Double();
        curve.setCurve(new Point2D.Double(a.x, a.y), new Point2D.Double(b.x, b.y), new Point2D.Double(c.x, c.y));
        return curve;
    }

    private static Polygon rectangle(int x, int y, int w, int h) {
        return new Polygon(new int[]{x, x + w, x + w, x}, new int[]{y, y, y + h, y + h}, 4);
    }
}
