/*
 * Draws the sequence on a slant: x is compressed by 1/1.3, and y is pushed down by one pixel for
 * every 20 units of x past the slant offset, which is the left offset times 1.3. Polygons, lines
 * and clips are mapped vertex by vertex, so straight edges stay straight. Strings are drawn one
 * character at a time, each squeezed horizontally about its own slanted position. fromScreenPoint
 * reverses the mapping so that clip bounds can be turned back into a sequence rectangle.
 */
package com.nordedex.plugins.sequenceviewer;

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

public class SequenceViewerGraphicsTransformerSlanted extends SequenceViewerGraphicsTransformer {
    
    /**
     * The same mapping as toScreenPoint, but kept in double precision with no integer division.
     */
    public Point2D slantPoint(Point p)
    {
        int slantOffset = getSlantOffset();
        double x = p.x/1.3;
        double y = p.y + ((double)p.x  - slantOffset)/20;
        return new Point2D.Double(x,y);
    }

    @Override
    public Point toScreenPoint(Point p)
    {
        // Integer arithmetic is used here. Example: left offset 10 gives slant offset 13, so (133,
        // 5) maps to (102, 5 + 120/20) = (102, 11).
        return new Point( (int)(p.x/1.3), p.y + (p.x -getSlantOffset())/20);
    }
    
    private int getSlantOffset() {
        return (int)(getLeftOffset() * 1.3);
    }

    @Override
    public Point fromScreenPoint(Point p) {
        // Example, continuing toScreenPoint's: (102, 11) gives x = 132 and y = 11 − 92·1.3/20 ≈
        // 5.02, which truncates to 5.
        return new Point( (int)(p.x*1.3), (int)(p.y - (p.x -getLeftOffset())*1.3/20) );
    }

    @Override
    public Dimension getTransformedSize(Dimension size, Dimension labelsSize) {
        // The height grows by the labels' width divided by 20.
        return new Dimension( (int)(size.width/1.3), (size.height + labelsSize.width/20) );
    }

    private Polygon slantPolygon(Polygon polygon) {
        // The Polygon constructor copies the coordinate arrays, so the caller's polygon is not
        // changed.
        Polygon ret = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints );
        for( int i = 0; i < ret.npoints; i++ ) {
            Point p2 = toScreenPoint(new Point(ret.xpoints[i],ret.ypoints[i]));
            int x = p2.x;
            int y = p2.y;
            ret.xpoints[i] = x;
            ret.ypoints[i] = y;
        }

        return ret;
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon poly) {
        poly = slantPolygon(poly);
        int x = poly.xpoints[0];
        int y = poly.ypoints[0];
        poly.translate(-x,-y);
        g.translate(x,y);
        g.drawPolygon(poly);
        poly.translate(x,y);
        g.translate(-x,-y);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon poly) {
        poly = slantPolygon(poly);
        int x = poly.xpoints[0];
        int y = poly.ypoints[0];
        poly.translate(-x,-y);
        g.translate(x,y);
        g.fillPolygon(poly);
        poly.translate(x,y);
        g.translate(-x,-y);
    }

    @Override
    public void drawLine(Graphics2D g2, int x1, int y1, int x2, int y2) {
        Point firstPoint = toScreenPoint( new Point(x1, y1) );
        Point secondPoint = toScreenPoint( new Point(x2, y2) );
        g2.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y );
    }
    
    private AffineTransform createSlantTransform(int x, int y) {
        // Scales x by 1/1.3 about (x, y), so that point keeps its place while the glyph around it
        // narrows.
        AffineTransform transform = new AffineTransform();

        transform.translate(x, y);
        transform.scale(1/1.3, 1.0);
        transform.translate(-x, -y);

        return transform;
    }

    @Override
    public void drawCenteredString(Graphics2D g2, String s, int centerX, int baselineY) {

        Font font = g2.getFont();
        int maxWidth = SequenceViewerUtilities.getStringWidth(s, font);
        int centeringOffset = (int)SequenceViewerUtilities.getCenteringOffset(g2, font);
        int startX = centerX - maxWidth / 2;

        StringBuilder sb = new StringBuilder();

        AffineTransform backup = g2.getTransform();
        for (char c : s.toCharArray()) {
            String string = "" + c;
            sb.append(c);
            int charWidth = SequenceViewerUtilities.getStringWidth(string, font);
            // The x position is the width of the prefix up to this character minus this
            // character's width. Example: for "B" in "AB", that is the width of "A".
            int x = startX + (SequenceViewerUtilities.getStringWidth(sb.toString(), font) - charWidth);    //TODO: Can be made more efficient
            
            Point2D charPositionInScreenSpace = slantPoint(new Point(x,baselineY));

            AffineTransform transform2 = createSlantTransform((int)charPositionInScreenSpace.getX(), (int)charPositionInScreenSpace.getY());
            g2.transform(transform2);

            g2.drawString(string, (float )charPositionInScreenSpace.getX(),(float)charPositionInScreenSpace.getY() + centeringOffset);
            // The saved transform is restored after every character, so the squeeze for one glyph
            // does not carry into the next.
            g2.setTransform(backup);
        }
    }
    
    @Override
    public void fillRect(Graphics2D g2, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        fillPolygon(g2, p);
    }

    @Override
    public void drawRect(Graphics2D g2, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        drawPolygon(g2, p);
    }


    @Override
    public List getVisibleRectangles(Rectangle clipBounds) {
        List ret = new ArrayList();

        int x1 = (int)clipBounds.getX();
        int x2 = x1 + (int)clipBounds.getWidth();

        int y1 = (int)clipBounds.getY();
        int y2 = y1 + (int)clipBounds.getHeight();

        // The inverse map lowers y as screen x grows, so the top comes from the top-right corner
        // and the bottom from the bottom-left corner. The result is the bounding rectangle of all
        // four mapped corners.
        int yTop = fromScreenPoint(new Point(x2,y1)).y;

        int xLeft = fromScreenPoint(new Point(x1,y1)).x;

        int yBottom = fromScreenPoint(new Point(x1,y2)).y;

        int xRight = fromScreenPoint(new Point(x2,y2)).x;

        Rectangle r = new Rectangle(xLeft,yTop,xRight-xLeft,yBottom-yTop);
        ret.add(r);
        return ret;
    }

    @Override
    public void clipRect(Graphics2D g2, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        // The clip is intersected with the slanted parallelogram rather than with the axis-aligned
        // rectangle.
        g2.clip(slantPolygon(p));
    }

    // A method to work out the first index on the screen. For slanted, this will be the x value of the left of the clipBounds
    @Override
    public int getMinIndex(int dummy, int _dummy, Rectangle parentClip) {
        return parentClip.x;
    }

    // Like the previous, but need the right hand side on the screen
    @Override
    public int getMaxIndex(int dummy, int _dummy, Rectangle parentClip) {
        return parentClip.x+parentClip.width;
    }


}
