/*
 * Draws the viewer's shapes, lines and text straight onto a Graphics2D without reshaping
 * coordinates: transformPoint only truncates to whole pixels and inverseTransformPoint returns its
 * argument. Many drawing methods move the graphics origin with translateGraphics to the shape's
 * anchor, draw near (0,0), then restore the saved transform, so the caller's Graphics2D ends as it
 * began. Axis-aligned lines and filled rectangles are drawn with antialiasing off for the call and
 * the old setting put back. Very long lines are trimmed to a margin around the clip bounds before
 * drawing.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.TextMetrics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class DirectGraphicsTransformer extends SequenceViewerGraphicsTransformer {
    @Override
    public void drawPolygon(Graphics2D g, Polygon polygon) {
        // The polygon is shifted so its first vertex sits at (0,0) while the graphics origin moves
        // to that vertex; it is shifted back afterwards, so the caller's polygon is changed only
        // during the call.
        int originX = polygon.xpoints[0];
        int originY = polygon.ypoints[0];
        polygon.translate(-originX, -originY);
        AffineTransform oldTransform = translateGraphics(g, originX, originY);
        g.drawPolygon(polygon);
        polygon.translate(originX, originY);
        g.setTransform(oldTransform);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon polygon) {
        int originX = polygon.xpoints[0];
        int originY = polygon.ypoints[0];
        polygon.translate(-originX, -originY);
        AffineTransform oldTransform = translateGraphics(g, originX, originY);
        g.fillPolygon(polygon);
        polygon.translate(originX, originY);
        g.setTransform(oldTransform);
    }

    @Override
    public Point transformPoint(Point2D point) {
        // The casts truncate toward zero, so (2.7, -2.7) becomes (2, -2).
        return new Point((int)point.getX(), (int)point.getY());
    }

    @Override
    public Point inverseTransformPoint(Point point) {
        return point;
    }

    @Override
    public void drawRect(Graphics2D g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    @Override
    public void drawLine(Graphics2D g, int x0, int y0, int x1, int y1) {
        Boolean oldAntialias = false;
        // Only horizontal or vertical lines turn antialiasing off; the previous setting is kept so
        // it can be restored at the end.
        boolean axisAligned = (x0 == x1 || y0 == y1);
        if(axisAligned) {
            oldAntialias = GuiUtilities.setAntialiasing(g, false);
        }
        AffineTransform oldTransform = translateGraphics(g, x0, y0);

        // From here the line runs from (0,0) to (x1, y1) in the translated space, and the clip
        // bounds below are read in that space too.
        x1 = x1 - x0;
        y1 = y1 - y0;
        x0 = 0;
        y0 = 0;
        // very long lines are cut back to near the visible clip area
        if(x1 > 10000 || y1 > 10000) {
            Rectangle rect = g.getClipBounds();
            if(rect != null) {
                // The 1000 pixel margin keeps trimmed ends off screen; with a clip reaching x 500
                // and y 500, maxX and maxY are 1500, and a line to (20000, 4000) scales by 0.075
                // to end at (1500, 300), keeping its direction.
                int buffer = 1000;
                double maxX = rect.getMaxX()+buffer;
                double maxY = rect.getMaxY()+buffer;
                double minX = rect.getMinX()-buffer;
                double minY = rect.getMinY()-buffer;
                double scale;
                if(x1 > maxX) {
                    scale = maxX/x1;
                    x1 = (int)maxX;
                    // The compound assignment converts the scaled product back to int, truncating
                    // it.
                    y1*=scale;
                }
                if(y1 > maxY) {
                    scale = maxY/y1;
                    y1 = (int)maxY;
                    x1*=scale;
                }

                // The start is (0,0) here, so these two checks move it only when the margin edge
                // lies above 0, sliding it along the line toward the end point.
                if(x0 < minX) {
                    scale = (x1-minX)/(x1-x0);
                    x0 = (int)minX;
                    y0 = (int)(y1 - scale*(y1-y0));
                }
                if(y0 < minY) {
                    scale = (y1-minY)/(y1-y0);
                    y0 = (int)minY;
                    x0 = (int)(x1 - scale*(x1-x0));
                }
            }
        }

        g.drawLine(x0, y0, x1, y1);
        g.setTransform(oldTransform);
        if(axisAligned) {
            GuiUtilities.setAntialiasing(g, oldAntialias);
        }
    }

    public void drawWrappedText(Graphics2D g, String text, int x, int y, int maxWidth) {
        final Font font = g.getFont();
        // The text is cut to maxWidth by truncateToWidth, then passed to drawCentredString with y
        // moved down by the font ascent.
        String stringToDraw = TextMetrics.truncateToWidth(text, font, maxWidth, 1, null);
        drawCentredString(g, stringToDraw, x, (int)(y+TextMetrics.getAscent(g, font)));
    }

    @Override
    public void drawCentredScaledString(Graphics2D g, String text, int x, int y, double scaleX, double scaleY) {
        Rectangle clip = g.getClipBounds();
        if(clip != null) {
            // Text whose y lies more than 100 font sizes beyond the top or bottom of the clip is
            // skipped; a 12 point font gives a 1200 pixel band.
            int altitude = 100*g.getFont().getSize();
            if(clip.y+clip.height+altitude < y || clip.y > y+altitude) {
                return;
            }
        }
        AffineTransform oldTransform = translateGraphics(g, x, y);
        // Scaling comes after the translation so it acts about (x, y), and is skipped at 1:1.
        if(scaleX != 1 || scaleY != 1) {
            g.scale(scaleX, scaleY);
        }

        TextMetrics.drawString(g, text, 0, 0);
        g.setTransform(oldTransform);
    }

    @Override
    public void drawScaledString(Graphics2D g, String text, int x, int y, double scaleX, double scaleY) {
        final Font font = g.getFont();
        // y moves down by the ascent and x left by half the string width plus its left bearing;
        // width 40, bearing 2 and x 100 give a draw left of 78.
        y += TextMetrics.getAscent(g, font);
        int yOffset = TextMetrics.getStringWidth(text, font, g)/2;
        int drawLeft = x-yOffset-TextMetrics.getLeftBearing(text, font, g);
        drawCentredScaledString(g, text, drawLeft, y, scaleX, scaleY);
    }

    @Override
    public void fillRect(Graphics2D g, int x, int y, int width, int height) {
        // Antialiasing is off while filling so edges land on whole pixels; the old value is
        // restored afterwards.
        Boolean oldAntialias = GuiUtilities.setAntialiasing(g, false);
        AffineTransform oldTransform = translateGraphics(g, x, y);
        g.fillRect(0, 0, width, height);
        g.setTransform(oldTransform);
        GuiUtilities.setAntialiasing(g, oldAntialias);
    }

    @Override
    public void drawOval(Graphics2D g, int x, int y, int width, int height) {
        Boolean oldAntialias = GuiUtilities.setAntialiasing(g, false);
        AffineTransform oldTransform = translateGraphics(g, x, y);
        g.drawRect(0, 0, width, height);
        g.setTransform(oldTransform);
        GuiUtilities.setAntialiasing(g, oldAntialias);
    }

    @Override
    public void drawOutlinedShape(Graphics2D g, int x, int y, int width, int height, int d1, int d2) {
        AffineTransform oldTransform = translateGraphics(g, x, y);
        // d1 and d2 are the arc width and height of the rounded corners.
        g.drawRoundRect(0, 0, width, height, d1, d2);
        g.setTransform(oldTransform);
    }

    @Override
    public void fillOutlinedShape(Graphics2D g, int x, int y, int width, int height, int d1, int d2) {
        AffineTransform oldTransform = translateGraphics(g, x, y);
        g.fillRoundRect(0, 0, width, height, d1, d2);
        g.setTransform(oldTransform);
    }

    @Override
    public void fillRoundRect(Graphics2D g, int x, int y, int width, int height) {
        g.drawOval(x, y, width, height);
    }

    @Override
    public void fillOval(Graphics2D g, int x, int y, int width, int height) {
        g.fillOval(x, y, width, height);
    }

    @Override
    public boolean supportsFractionalPositioning() {
        return false;
    }

    public void drawShadedRect(Graphics2D g, int x, int y, int width, int height) {
        // Intersects the current clip with the rectangle, narrowing later drawing to it; nothing
        // is painted here.
        g.clip(new Rectangle2D.Double(x, y, width, height));
    }

    @Override
    public int getIndexAtX(double viewX, double viewY, Rectangle bounds) {
        return (int)bounds.getMinX();
    }

    @Override
    public int getIndexAtY(double viewX, double viewY, Rectangle bounds) {
        return (int)Math.ceil(bounds.getMaxX());
    }
}
