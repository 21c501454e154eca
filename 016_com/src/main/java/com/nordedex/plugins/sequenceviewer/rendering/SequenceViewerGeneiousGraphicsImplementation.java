/*
 * Adapts a Swing Graphics2D to the GeneiousGraphics2D interface. State calls for color, stroke,
 * font, composite and rendering hints go straight to the wrapped Graphics2D, while every shape and
 * text drawing call is handed to a CanvasPainter together with that Graphics2D. The painter also
 * decides through isSuppressed whether callers may get the raw Graphics2D at all. It also receives
 * the offscreen flag and the clip bounds, which it uses for fitting text and clipping coordinates.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

public class SequenceViewerGeneiousGraphicsImplementation implements GeneiousGraphics2D {


    /**
     * All four fields are fixed at construction, and the same Graphics2D is passed to the painter
     * on each drawing call.
     */
    private Graphics2D g;
    private CanvasPainter painter;
    private Rectangle clipBounds;
    private boolean offscreen;

    public SequenceViewerGeneiousGraphicsImplementation(Graphics2D g, CanvasPainter painter, Rectangle clipBounds, boolean offscreen) {
        this.g = g;
        this.painter = painter;
        this.clipBounds = clipBounds;
        this.offscreen = offscreen;
    }

    /**
     * Convenience form for on-screen drawing with the default painter. The argument must be a
     * Graphics2D or the cast throws, and getClipBounds returns null when no clip is set, in which
     * case null is what clipCoordinate later passes on.
     */
    public SequenceViewerGeneiousGraphicsImplementation(Graphics g) {
        this((Graphics2D)g, new DefaultCanvasPainter(), g.getClipBounds(), false);
    }

    /**
     * Returns null in offscreen mode or while the painter is suppressed, so callers must check for
     * null before drawing directly.
     */
    public Graphics2D getRenderGraphics() {
        if(offscreen) {
            return null;
        }
        if(painter.isSuppressed()) {
            return null;
        }
        return g;
    }

    /**
     * Unlike getRenderGraphics, this still returns the Graphics2D in offscreen mode; only
     * suppression hides it.
     */
    public Graphics2D getVisibleGraphics() {
        if(painter.isSuppressed()) {
            return null;
        }
        return g;
    }

    public void setComposite(Composite composite) {
        g.setComposite(composite);
    }

    public Composite getComposite() {
        return g.getComposite();
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        g.setRenderingHint(key, value);
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return g.getRenderingHint(key);
    }

    public void drawPolygon(Polygon p) {
        painter.drawPolygon(g, p);
    }

    public void fillPolygon(Polygon p) {
        painter.fillPolygon(g, p);
    }

    public void setColor(Color color) {
        g.setColor(color);
    }

    public void setStroke(Stroke stroke) {
        g.setStroke(stroke);
    }

    public void setPaint(Paint paint) {
        // For a gradient, the blend of its two end colors is first set as the current color, and
        // then the gradient itself is installed as the paint.
        if(paint instanceof GradientPaint) {
            GradientPaint p = (GradientPaint)paint;
            setColor(PaintUtils.blend(p.getColor1(), p.getColor2()));
        }
        g.setPaint(paint);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public Color getColor() {
        return g.getColor();
    }

    public Stroke getStroke() {
        return g.getStroke();
    }

    public Paint getPaint() {
        return g.getPaint();
    }

    public Font getFont() {
        return g.getFont();
    }

    public void drawString(String str, int x, int y) {
        painter.drawString(g, str, x, y);
    }

    public void drawStringCentred(String str, int centreX, int baseline) {
        painter.drawStringCentred(g, str, centreX, baseline);
    }

    public void drawStringWithinBounds(String s, int y, int x, int width, int highlightWidth, boolean clip) {
        // Only text fitting and clipCoordinate get extra context: the offscreen flag here, and the
        // stored clip bounds in clipCoordinate.
        painter.drawStringWithinBounds(g, s, y, x, width, highlightWidth, clip, offscreen);
    }

    public void fillRect(int x, int y, int width, int height) {
        painter.fillRect(g, x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        painter.drawRect(g, x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        painter.drawLine(g, x1, y1, x2, y2);
    }

    public void drawPolyLine(int[] xPoints, int[] yPoints, int pointCount) {
        painter.drawPolyLine(g, xPoints, yPoints, pointCount);
    }

    public int clipCoordinate(int coordinate, int pixelWidth) {
        return painter.clipCoordinate(coordinate, pixelWidth, clipBounds);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcwidth, int archeight) {
        painter.drawRoundRect(g, x, y, width, height, arcwidth, archeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcwidth, int archeight) {
        painter.fillRoundRect(g, x, y, width, height, arcwidth, archeight);
    }

    public void fillOval(int x, int y, int width, int height) {
        painter.fillOval(g, x, y, width, height);
    }

    public void drawOval(int x, int y, int width, int height) {
        painter.drawOval(g, x, y, width, height);
    }

    public void drawPoint(int x, int y) {
        painter.drawPoint(g, x, y);
    }
}
