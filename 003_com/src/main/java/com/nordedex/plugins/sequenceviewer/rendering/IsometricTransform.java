/*
 * Draws canvas shapes and text skewed: x is divided by 1.3, and y grows by one for every 20 units
 * of x past a skew offset taken from getOffsetX(). The drawing methods build points or polygons,
 * send each vertex through transform, and then call the matching Graphics2D method. drawString
 * places each character on its own so text follows the slope. inverseTransform undoes the mapping,
 * and mapRectangles uses it to turn a screen area back into canvas bounds.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.utilities.StringDimensionUtilities;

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

/**
 * Skews the horizontal axis
 */
public class IsometricTransform extends CoordinateTransform {

    /**
     * The skew divides x by offsetA * 2 = 20, so y changes by one for every 20 units of x.
     */
    private static final int offsetA = 10;
    /**
     * Horizontal squeeze factor: mapped x is x / 1.3, and inverse x is x * 1.3.
     */
    private static final double dx = 1.3;

    /**
     * Same mapping as transform but with floating-point division, so fractions survive: with
     * getOffsetX() = 0 and a point at x 130, y 50, y comes out as 56.5 here and as 56 in
     * transform.
     */
    public Point2D transformToDouble(Point p) {
        Point2D.Double result = new Point2D.Double();
        result.setLocation(p.x / dx, p.y + (p.x - getSkewOffset()) / (double)(offsetA * 2));
        return result;
    }

    @Override
    public Point transform(Point p)
    {
        return new Point((int)(p.x / dx), p.y + (p.x - getSkewOffset()) / (offsetA * 2));
    }

    /**
     * Offset in unmapped x units: getOffsetX() scaled by dx and truncated, so 10 gives 13.
     */
    private int getSkewOffset() {
        return (int)(getOffsetX() * dx);
    }

    @Override
    public Point inverseTransform(Point p)
    {
        // With an offset of 0, the point (100, 60) gives x = 130 and y = (int)(60 - 6.5) = 53.
        return new Point((int)(p.x * dx), (int)(p.y - ((p.x  - getOffsetX()) * dx) / (offsetA * 2)));
    }

    @Override
    public Dimension transformDimension(Dimension input, Dimension selectionSize)
    {
        // Width shrinks the way x does; height grows by the drop across the selection's width, so
        // a 200-wide selection adds 10.
        return new Dimension((int)(input.width / dx), input.height + selectionSize.width / (offsetA * 2));
    }

    /**
     * Maps each vertex through transform and writes the result back into the new polygon's arrays.
     */
    private Polygon transformPolygon(Polygon input) {
        Polygon result = new Polygon(input.xpoints, input.ypoints, input.npoints);
        for(int i = 0; i < result.npoints; i++) {
            Point transformedPoint = transform(new Point(result.xpoints[i], result.ypoints[i]));
            result.xpoints[i] = (int)transformedPoint.getX();
            result.ypoints[i] = (int)transformedPoint.getY();
        }
        return result;
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon input)
    {
        // Moves the polygon so its first vertex sits at the origin and shifts the graphics by the
        // same amount, then undoes both, so the shape lands where the mapped vertices put it;
        // index 0 is read, so the input needs at least one point.
        Polygon transformed = transformPolygon(input);
        int x = transformed.xpoints[0];
        int y = transformed.ypoints[0];
        transformed.translate(-x, -y);
        g.translate(x, y);
        g.drawPolygon(transformed);
        transformed.translate(x, y);
        g.translate(-x, -y);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon input)
    {
        Polygon transformed = transformPolygon(input);
        int x = transformed.xpoints[0];
        int y = transformed.ypoints[0];
        transformed.translate(-x, -y);
        g.translate(x, y);
        g.fillPolygon(transformed);
        transformed.translate(x, y);
        g.translate(-x, -y);
    }

    @Override
    public void drawLine(Graphics2D g, int x1, int y1, int x2, int y2)
    {
        Point p1 = transform(new Point(x1, y1));
        Point p2 = transform(new Point(x2, y2));
        g.drawLine((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
    }

    @Override
    public void drawQuad(Graphics2D g, int x0, int y0, int x1, int y1, int x2, int y2) {
        drawPolygon(g, createPolygon(x0, y0, x1, y1, x2, y2));
    }

    @Override
    public void fillQuad(Graphics2D g, int x0, int y0, int x1, int y1, int x2, int y2) {
        fillPolygon(g, createPolygon(x0, y0, x1, y1, x2, y2));
    }

    @Override
    public void drawShape(Graphics2D g, int x, int y, int w, int h) {
        drawPolygon(g, createShape(x, y, w, h));
    }

    @Override
    public void fillShape(Graphics2D g, int x, int y, int w, int h) {
        fillPolygon(g, createShape(x, y, w, h));
    }

    /**
     * Scales x by 1/dx about the anchor, so the anchor stays put and whatever is drawn right of it
     * is squeezed like transform squeezes it.
     */
    private AffineTransform skewTransformAt(int anchorX, int anchorY) {
        AffineTransform result = new AffineTransform();
        result.translate(anchorX, anchorY);
        result.scale(1 / dx, 1);
        result.translate(-anchorX, -anchorY);
        return result;
    }

    @Override
    public void drawString(Graphics2D g, String input, int x, int y) {
        Font font = g.getFont();

        int stringWidth = StringDimensionUtilities.textWidth(input, font);

        int yOffset = (int)StringDimensionUtilities.getFontBaseOffsetFromCentre(g, font);
        // Left edge of the unmapped string, which centres the text on x.
        int totalOffset = x - stringWidth / 2;

        StringBuilder sb = new StringBuilder();

        AffineTransform old = g.getTransform();
        for(char c : input.toCharArray()) {
            String s = "" + c;
            sb.append(c);
            int w = StringDimensionUtilities.textWidth(s, font);
            // Left edge of this character, found as the width of the text so far minus its own
            // width: for "AB" centred on 100 with 10-pixel glyphs, 'A' starts at 90 and 'B' at
            // 100.
            int textOffset = totalOffset + (StringDimensionUtilities.textWidth(sb.toString(), font) - w);

            Point2D p = transformToDouble(new Point(textOffset, y));
            // Each glyph is drawn at its own mapped point with the squeeze anchored there; the
            // saved transform is restored before the next glyph.
            g.transform(skewTransformAt((int)(p.getX()), (int)(p.getY())));
            g.drawString(s, (float)(p.getX()), (float)(p.getY()) + yOffset);
            g.setTransform(old);
        }
    }

    @Override
    public void fillRectangle(Graphics2D g, int minX, int minY, int width, int height) {
        Polygon result = new Polygon();
        result.addPoint(minX, minY);
        result.addPoint(minX + width, minY);
        result.addPoint(minX + width, minY + height);
        result.addPoint(minX, minY + height);

        fillPolygon(g, result);
    }

    @Override
    public void drawRectangle(Graphics2D g, int minX, int minY, int width, int height) {
        Polygon result = new Polygon();
        result.addPoint(minX, minY);
        result.addPoint(minX + width, minY);
        result.addPoint(minX + width, minY + height);
        result.addPoint(minX, minY + height);

        drawPolygon(g, result);
    }

    @Override
    public List<Rectangle> mapRectangles(Rectangle rect) {
        List<Rectangle> result = new ArrayList<Rectangle>();
        int minX = (int)rect.getX();
        int maxX = minX + (int)rect.getWidth();
        int minY = (int)rect.getY();
        int maxY = minY + (int)rect.getHeight();

        // Mapped-back y falls as x rises, so the top is read at maxX and the bottom at minX, and
        // the single rectangle covers the whole slanted area.
        int s1y = (int)inverseTransform(new Point(maxX, minY)).getY();
        int s2x = (int)inverseTransform(new Point(minX, minY)).getX();
        int s2y = (int)inverseTransform(new Point(minX, maxY)).getY();
        int s1x = (int)inverseTransform(new Point(maxX, maxY)).getX();

        Rectangle slantRect = new Rectangle(s2x, s1y, s1x - s2x, s2y - s1y);

        result.add(slantRect);
        return result;
    }

    @Override
    public void clipRectangle(Graphics2D g, int minX, int minY, int width, int height)
    {
        Polygon result = new Polygon();
        result.addPoint(minX, minY);
        result.addPoint(minX + width, minY);
        result.addPoint(minX + width, minY + height);
        result.addPoint(minX, minY + height);
        // Narrows the current clip to the skewed shape rather than to the plain rectangle.
        g.clip(transformPolygon(result));
    }

    /**
     * Get the index where a visual rectangle would start within range defined by start and end
     */
    @Override
    public int getStart(int start, int end, Rectangle r)
    {
        // start and end are ignored; the range is the rectangle's own x span.
        return r.x;
    }

    /**
     * Get the index where a visual rectangle would end within range defined by start and end
     */
    @Override
    public int getEnd(int start, int end, Rectangle r)
    {
        return r.x + r.width;
    }
}
