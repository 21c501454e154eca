/*
 * Draws the same shapes and text as the direct transformer, but through a shear: transformPoint
 * divides x by SCALE and shifts y by the x distance from a scaled origin divided by SHEAR_DIVISOR,
 * and inverseTransformPoint maps back. Rectangles, ovals and outlined shapes are built as
 * polygons, copied with every vertex sent through transformPoint, and drawn with java.awt polygon
 * calls. Text is drawn one character at a time, each narrowed horizontally about its own position.
 * getSubRectangles maps a bounds rectangle back through the inverse into a single rectangle.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.utilities.TextMetrics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class SkewedGraphicsTransformer extends SequenceViewerGraphicsTransformer {

    private static final double SCALE = 1.3;
    private static final int SHEAR_DIVISOR = 20;

    public Point2D unskew(Point point) {
        // Same mapping as transformPoint but kept in doubles; with a scaled offset of 0, (130, 10)
        // gives (100.0, 16.5).
        return new Point2D.Double(point.x/SCALE, point.y+((double)point.x-getScaledOffset())/SHEAR_DIVISOR);
    }

    @Override
    public Point transformPoint(Point2D point) {
        // With a scaled offset of 0, (130, 10) maps to (100, 16): x is 130/1.3, and y gains 130/20
        // = 6.5, truncated by the int cast.
        return new Point((int)(point.getX()/ SCALE), (int)(point.getY()+(point.getX()-getScaledOffset())/SHEAR_DIVISOR));
    }

    private int getScaledOffset() {
        // Points whose x equals this value keep their y, and y shifts by one pixel for every 20
        // pixels of x beyond it.
        return (int)(getOriginX()* SCALE);
    }

    @Override
    public Point inverseTransformPoint(Point point) {
        // Reverses transformPoint up to truncation: (100, 16) with origin 0 gives (130, 9), since
        // 16 - 100*1.3/20 is 9.5.
        return new Point((int)(point.x*SCALE), (int)(point.y-(point.x-getOriginX())* SCALE /SHEAR_DIVISOR));
    }

    @Override
    public Dimension fitDimension(Dimension preserved, Dimension discarded) {
        // Width shrinks by SCALE and height grows by the shear across the discarded width, in
        // integer division; preserved 260x100 with discarded width 400 gives 200x120.
        return new Dimension((int) (preserved.width / SCALE), preserved.height+discarded.width/SHEAR_DIVISOR);
    }

    private Polygon skewPolygon(Polygon polygon) {
        // The Polygon constructor copies the arrays, so the caller's polygon keeps its
        // untransformed vertices.
        Polygon newPolygon = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
        for (int i = 0; i < newPolygon.npoints; i++) {
            Point transformed = transformPoint(new Point(newPolygon.xpoints[i], newPolygon.ypoints[i]));
            newPolygon.xpoints[i] = transformed.x;
            newPolygon.ypoints[i] = transformed.y;
        }
        return newPolygon;
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon polygon) {
        Polygon skewed = skewPolygon(polygon);
        // The skewed copy is drawn relative to its first vertex with the graphics origin moved
        // there, then the origin is moved back.
        int originX = skewed.xpoints[0];
        int originY = skewed.ypoints[0];
        skewed.translate(-originX, -originY);
        g.translate(originX, originY);
        g.drawPolygon(skewed);
        skewed.translate(originX, originY);
        g.translate(-originX, -originY);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon polygon) {
        Polygon skewed = skewPolygon(polygon);
        int originX = skewed.xpoints[0];
        int originY = skewed.ypoints[0];
        skewed.translate(-originX, -originY);
        g.translate(originX, originY);
        g.fillPolygon(skewed);
        skewed.translate(originX, originY);
        g.translate(-originX, -originY);
    }

    @Override
    public void drawRect(Graphics2D g, int x, int y, int width, int height) {
        Polygon polygon = new Polygon();
        polygon.addPoint(x, y);
        polygon.addPoint(x + width, y);
        polygon.addPoint(x + width, y + height);
        polygon.addPoint(x, y + height);
        drawPolygon(g, polygon);
    }

    @Override
    public void drawLine(Graphics2D g, int x0, int y0, int x1, int y1) {
        // Only the end points are transformed; the mapping is affine, so the line between them
        // stays straight.
        Point p0 = transformPoint(new Point(x0, y0));
        Point p1 = transformPoint(new Point(x1, y1));
        g.drawLine(p0.x, p0.y, p1.x, p1.y);
    }

    @Override
    public void drawOutlinedShape(Graphics2D g, int x, int y, int width, int height, int d1, int d2) {
        drawPolygon(g, createBeveledPolygon(x, y, width, height, d1, d2));
    }

    @Override
    public void fillOutlinedShape(Graphics2D g, int x, int y, int width, int height, int d1, int d2) {
        fillPolygon(g, createBeveledPolygon(x, y, width, height, d1, d2));
    }

    @Override
    public void fillRoundRect(Graphics2D g, int x, int y, int width, int height) {
        drawPolygon(g, createBeveledSquare(x, y, width, height));
    }

    @Override
    public void fillOval(Graphics2D g, int x, int y, int width, int height) {
        fillPolygon(g, createBeveledSquare(x, y, width, height));
    }

    private AffineTransform skewTransform(int originX, int originY) {
        AffineTransform forward = new AffineTransform();
        forward.translate(originX, originY);
        // Narrows x by 1/1.3 about (originX, originY), leaving that point fixed.
        forward.scale(1/1.3, 1);
        forward.translate(-originX, -originY);
        return forward;
    }

    @Override
    public void drawScaledString(Graphics2D g, String string, int x, int y, double scaleX, double scaleY) {
        Font font = g.getFont();
        int width = TextMetrics.getStringWidth(string, font, g);
        int height = (int) TextMetrics.getAscent(g, font);
        // Characters are laid out from the left edge of the whole string centred on x.
        int startX = x-width/2;
        String substring;
        StringBuilder sb = new StringBuilder();
        AffineTransform oldTransform = g.getTransform();
        for (char c : string.toCharArray()) {
            substring = "" + c;
            sb.append(c);

            int charWidth = TextMetrics.getStringWidth(substring, font, g);
            // Each character's offset is the width of all characters so far minus its own width,
            // so spacing follows the widths measured with the preceding text.
            int drawOffset = TextMetrics.getStringWidth(sb.toString(), font, g) - charWidth;
            int drawX = startX + drawOffset;
            // The draw position is unskewed and the graphics narrowed about it, so each glyph is
            // compressed in place; adding the ascent makes y the top of the text.
            Point2D point = unskew(new Point(drawX, y));
            g.transform(skewTransform((int) point.getX(), (int) point.getY()));
            g.drawString(substring, (float)point.getX(), (float)point.getY()+height);
            // Restored after every character so the narrowings do not build up.
            g.setTransform(oldTransform);
        }
    }

    @Override
    public void fillRect(Graphics2D g, int x, int y, int width, int height) {
        Polygon poly = new Polygon();
        poly.addPoint(x, y);
        poly.addPoint(x+width, y);
        poly.addPoint(x+width, y+height);
        poly.addPoint(x, y+height);
        fillPolygon(g, poly);
    }

    @Override
    public void drawOval(Graphics2D g, int x, int y, int width, int height) {
        Polygon poly = new Polygon();
        poly.addPoint(x, y);
        poly.addPoint(x+width, y);
        poly.addPoint(x+width, y+height);
        poly.addPoint(x, y+height);
        drawPolygon(g, poly);
    }

    @Override
    public List<Rectangle> getSubRectangles(Rectangle bounds, boolean exclusive) {
        List<Rectangle> subRectangles = new ArrayList<Rectangle>();
        int x0 = (int)bounds.getX();
        int x1 = x0+(int)bounds.getWidth();
        int y0 = (int)bounds.getY();
        int y1 = y0+(int)bounds.getHeight();
        // The inverse lowers y as x grows, so the top-right corner gives the smallest top and the
        // bottom-left the largest bottom, making the rectangle span the full vertical range.
        int yTopLeft = inverseTransformPoint(new Point(x1, y0)).y;
        int xLeft = inverseTransformPoint(new Point(x0, y0)).x;
        int yBottomLeft = inverseTransformPoint(new Point(x0, y1)).y;
        int xRight = inverseTransformPoint(new Point(x1, y1)).x;
        subRectangles.add(new Rectangle(xLeft, yTopLeft, xRight-xLeft, yBottomLeft-yTopLeft));

        return subRectangles;
    }

    public void drawShadedRect(Graphics2D g, int x, int y, int width, int height) {
        Polygon poly = new Polygon();
        poly.addPoint(x, y);
        poly.addPoint(x+width, y);
        poly.addPoint(x+width, y+height);
        poly.addPoint(x, y+height);
        // Intersects the current clip with the sheared rectangle, so later drawing stays inside
        // that area.
        g.clip(skewPolygon(poly));
    }

    @Override
    public int getIndexAtX(double viewX, double viewY, Rectangle bounds) {
        return bounds.x;
    }

    @Override
    public int getIndexAtY(double viewX, double viewY, Rectangle bounds) {
        return bounds.x+bounds.width;
    }
}
