/*
 * Draws lines, shapes and text straight onto a Graphics2D. Most methods translate the context to
 * the shape's position, draw near the origin and then translate back, so each call leaves the
 * transform as it found it. Point conversions return their argument unchanged, isRasterised
 * reports false, and the edge methods take their result from the clip bounds alone. Where
 * antialiasing is switched off, the value returned by setAntialiasing is passed back to it
 * afterwards.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.utilities.TextMetrics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import unnamed.RenderingHintUtilities;

public class DirectGraphicsRenderer extends GraphicsRenderer {

    public DirectGraphicsRenderer() {
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon p) {
        // Moves the polygon to the origin and translates the graphics to its first point instead,
        // then restores both afterwards
        int x = p.xpoints[0];
        int y = p.ypoints[0];
        p.translate(-x, -y);
        g.translate(x, y);

        g.drawPolygon(p);

        p.translate(x, y);
        g.translate(-x, -y);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon p) {

        // Same translation as in drawPolygon()
        int x = p.xpoints[0];
        int y = p.ypoints[0];
        p.translate(-x, -y);
        g.translate(x, y);

        g.fillPolygon(p);

        p.translate(x, y);
        g.translate(-x, -y);
    }

    @Override
    public Point toPixelPoint(Point p) {
        return p;
    }

    @Override
    public Point toLogicalPoint(Point p) {
        return p;
    }

    @Override
    public void drawLine(Graphics2D g, int x1, int y1, int x2, int y2) {
        // Horizontal and vertical lines are drawn with the hint switched off; it is restored afterwards
        boolean on = false;
        // The same test is made again after drawing, so the hint is restored only when it was
        // changed here.
        if(x1==x2 || y1==y2) {
            on = RenderingHintUtilities.setAntialiasing(g, false);
        }

        // The line is drawn relative to its start point
        g.translate(x1, y1);

        int newx1 = 0;
        int newy1 = 0;
        int newx2 = x2 - x1;
        int newy2 = y2 - y1;
        Rectangle clipBounds = g.getClipBounds();
        // Only positive offsets above 10000 are trimmed, and only when a clip is set; a line that
        // runs far left or up is drawn unchanged. The clip bounds are read after the translate, so
        // they are relative to the line's start.
        boolean needToFix = clipBounds!=null && ((newx2)>10000 || (newy2)>10000);

        // Very long lines are cut back to the clip bounds, widened by some room
        if(needToFix) {
            int room = 1000;
            double clipxmax = clipBounds.getMaxX() + room;
            double clipymax = clipBounds.getMaxY() + room;
            double clipxmin = clipBounds.getMinX() - room;
            double clipymin = clipBounds.getMinY() - room;

            if(newx2>clipxmax) {
                // Scales y by the same ratio so the end stays on the line: with clipxmax 1500,
                // newx2 20000 and newy2 4000, the ratio is 0.075, giving an end of (1500, 300).
                double wiggleroom = clipxmax/newx2;
                newy2*=wiggleroom;
                newx2=(int) clipxmax;
            }

            if(newy2>clipymax) {
                double wiggleroom = clipymax/newy2;
                newx2*=wiggleroom;
                newy2=(int) clipymax;
            }

            // The start is still at the origin here, so this fires only when the widened clip
            // begins right of zero. With clipxmin 2000 and an end of (20000, 4000), the ratio is
            // 0.9 and the start moves to (2000, 400).
            if(newx1<clipxmin) {
                double wiggleroom = (newx2-clipxmin)/(newx2-newx1);
                newy1=(int) (newy2-wiggleroom*(newy2-newy1));
                newx1=(int) clipxmin;
            }

            if(newy1<clipymin) {
                double wiggleroom = (newy2-clipymin)/(newy2-newy1);
                newx1=(int) (newx2-wiggleroom*(newx2-newx1));
                newy1=(int) clipymin;
            }
        }
        g.drawLine(newx1, newy1, newx2, newy2);

        g.translate(-x1, -y1);

        if(x1==x2 || y1==y2) {
            RenderingHintUtilities.setAntialiasing(g, on);
        }
    }

    @Override
    public void drawString(Graphics2D g, String t, int x, int y) {
        // Translates to the text position and draws at the origin
        g.translate(x, y);
        g.drawString(t, 0, 0);
        g.translate(-x, -y);
    }

    @Override
    public void drawStringCentred(Graphics2D g, String t, int x, int y) {
        Font f = g.getFont();
        // The x position is moved left by half the string width and by its left offset. For a
        // width of 40, a left offset of 2 and x of 100, the text is drawn at x 78.
        int newy = (int) (y+TextMetrics.getCentringOffset(g, f));
        drawString(g, t, x-TextMetrics.getStringWidth(t, f, g)/2-TextMetrics.getLeftOffset(t, f, g), newy);
    }

    @Override
    public void fillRect(Graphics2D g, int x, int y, int width, int height) {
        // Antialiasing is turned off around the fill and then set back to the previous value.
        boolean on = RenderingHintUtilities.setAntialiasing(g, false);
        g.translate(x, y);
        g.fillRect(0, 0, width, height);
        g.translate(-x, -y);
        RenderingHintUtilities.setAntialiasing(g, on);
    }

    @Override
    public void drawRect(Graphics2D g, int x, int y, int width, int height) {
        boolean on = RenderingHintUtilities.setAntialiasing(g, false);
        g.translate(x, y);
        g.drawRect(0, 0, width, height);
        g.translate(-x, -y);
        RenderingHintUtilities.setAntialiasing(g, on);
    }

    @Override
    public void drawRoundRect(Graphics2D g, int x, int y, int w, int h, int arcX, int arcY) {

        // Unlike drawRect and fillRect, rounded rectangles keep whatever antialiasing setting is
        // current.
        g.translate(x, y);
        g.drawRoundRect(0, 0, w, h, arcX, arcY);
        g.translate(-x, -y);
    }

    @Override
    public void fillRoundRect(Graphics2D g, int x, int y, int w, int h, int arcX, int arcY) {

        g.translate(x, y);
        g.fillRoundRect(0, 0, w, h, arcX, arcY);
        g.translate(-x, -y);
    }

    @Override
    public void drawOval(Graphics2D g, int x, int y, int width, int height) {
        // Ovals are drawn at the given coordinates without translating the context.
        g.drawOval(x, y, width, height);
    }

    @Override
    public void fillOval(Graphics2D g, int x, int y, int width, int height) {
        g.fillOval(x, y, width, height);
    }

    @Override
    public boolean isRasterised() {
        return false;
    }

    @Override
    public void clipRect(Graphics2D g, int x, int y, int width, int height) {
        Shape shape = new Rectangle2D.Double(x, y, width, height);
        // Graphics2D.clip intersects this rectangle with the existing clip rather than replacing
        // it.
        g.clip(shape);
    }

    @Override
    public int getLeftEdge(int interiorLeft, int interiorRight, Rectangle clipBounds) {
        // Both interior arguments are ignored; the edge is the left side of the clip bounds.
        return (int) clipBounds.getMinX();
    }

    @Override
    public int getRightEdge(int interiorLeft, int interiorRight, Rectangle clipBounds) {
        return (int) Math.ceil(clipBounds.getMaxX());
    }
}
