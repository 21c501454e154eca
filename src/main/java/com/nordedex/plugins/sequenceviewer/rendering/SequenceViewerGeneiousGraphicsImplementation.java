/*
 * Adapts a plain Graphics2D to the GeneiousGraphics2D interface used by the sequence viewer
 * renderers. State such as colour, stroke, font, composite and rendering hints is set directly on
 * the wrapped graphics. Every shape and text call is instead handed to a transformer together with
 * that graphics, so the transformer decides how canvas co-ordinates become pixels. The visible
 * region and printing flag are fixed at construction and passed to the transformer methods that
 * take them.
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
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Implementation of GeneiousGraphics2D rendering for the sequence viewer
 */
public class SequenceViewerGeneiousGraphicsImplementation implements GeneiousGraphics2D {
    // The underlying graphics object
    private Graphics2D graphics;
    // Maps the drawing methods onto the underlying graphics
    private SequenceViewerGraphicsTransformer transformer;
    // The region currently being painted
    private Rectangle visibleRegion;
    /**
     * Set for print or saved-image output; it withholds the raw graphics from
     * getGraphicsForDrawing and is forwarded to drawTextAt.
     */
    private boolean printingOrSavingImage;

    public SequenceViewerGeneiousGraphicsImplementation(Graphics2D graphics, SequenceViewerGraphicsTransformer transformer, Rectangle visibleRegion,
                                                        boolean printingOrSavingImage) {
        this.graphics = graphics;
        this.transformer = transformer;
        this.visibleRegion = visibleRegion;
        this.printingOrSavingImage = printingOrSavingImage;
    }

    /**
     * Direct painting variant: graphics must be a Graphics2D, the transformer is a
     * DirectGraphicsTransformer, and the visible region is the clip, which Graphics.getClipBounds
     * returns as null when no clip is set.
     */
    public SequenceViewerGeneiousGraphicsImplementation(Graphics graphics) {
        this((Graphics2D)graphics, new DirectGraphicsTransformer(), graphics.getClipBounds(), false);
    }

    /**
     * Return the {@link Graphics2D} instance which should be used to draw.
     *
     * @return The {@link Graphics2D} instance which should be used to draw, or <code>null</code> if the fancy painting
     * methods on this implementation should be used.
     */
    public Graphics2D getGraphicsForDrawing() {
        // The printing check comes first, so print or image output yields null even when the
        // transformer is flat.
        if(printingOrSavingImage) {
            return null;
        }
        if(transformer.supportsFractionalPositioning()) {
            return null;
        }
        return graphics;
    }

    /**
     * Same test as getGraphicsForDrawing without the printing check, so during printing this can
     * still return the raw graphics.
     */
    @Override
    public Graphics2D getGraphicsIfFlat() {
        if(transformer.supportsFractionalPositioning()) {
            return null;
        }
        return graphics;
    }

    @Override
    public Graphics2D getRealGraphics() {
        return graphics;
    }

    public SequenceViewerGraphicsTransformer getTransformer() {
        return transformer;
    }

    public void setComposite(Composite comp) {
        graphics.setComposite(comp);
    }

    public Composite getComposite() {
        return graphics.getComposite();
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        graphics.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return graphics.getRenderingHint(hintKey);
    }

    @Override
    public void drawPolygon(Polygon p) {
        transformer.drawPolygon(graphics, p);
    }

    @Override
    public void fillPolygon(Polygon p) {
        transformer.fillPolygon(graphics, p);
    }

    @Override
    public void setColor(Color color) {
        graphics.setColor(color);
    }

    @Override
    public void setStroke(Stroke stroke) {
        graphics.setStroke(stroke);
    }

    @Override
    public void setPaint(Paint stroke) {
        // For a gradient, the current colour is also set to a blend of its two end colours before
        // the paint is replaced, so code that reads the colour gets one representative value.
        if(stroke instanceof GradientPaint) {
            GradientPaint paint = (GradientPaint) stroke;
            setColor(ColorBlender.blend(paint.getColor1(), paint.getColor2()));
        }
        graphics.setPaint(stroke);
    }

    @Override
    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public Color getColor() {
        return graphics.getColor();
    }

    @Override
    public Stroke getStroke() {
        return graphics.getStroke();
    }

    public Paint getPaint() {
        return graphics.getPaint();
    }

    @Override
    public Font getFont() {
        return graphics.getFont();
    }

    @Override
    public void drawString(String str, int x, int y) {
        transformer.drawString(graphics, str, x, y);
    }

    /**
     * Draws through the transformer's centred scaled string method; xPosition and offset pass
     * through unchanged.
     */
    public void drawRotatedString(String str, int x, int y, double xPosition, double offset) {
        transformer.drawCentredScaledString(graphics, str, x, y, xPosition, offset);
    }

    @Override
    public void drawStringCentred(String stringContent, int x, int y) {
        transformer.drawCentredString(graphics, stringContent, x, y);
    }

    /**
     * The transformer fits the text into the given area; the printing flag is forwarded along with
     * the area and the vertical-reversal choice.
     */
    public void drawStringWithinBounds(String stringContent, int xPosition, int yPosition,
                                       int areaWidth, int areaHeight, boolean drawReversedSequenceVertically) {
        transformer.drawTextAt(graphics, stringContent, xPosition, yPosition, areaWidth, areaHeight, drawReversedSequenceVertically, printingOrSavingImage);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        transformer.fillRect(graphics, x, y, width, height);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        transformer.drawRect(graphics, x, y, width, height);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        transformer.drawLine(graphics, x1, y1, x2, y2);
    }

    public void drawPolyLine(int[] x, int[] y, int nPoints) {
        transformer.drawTransformedPolyline(graphics, x, y, nPoints);
    }

    /**
     * Maps a canvas point to an index through the transformer, relative to the region being
     * painted; both co-ordinates are supplied because the mapping takes both.
     */
    public int transformX(int newX, int newY) {
        return transformer.getIndexAtX(newX, newY, visibleRegion);
    }

    public int transformY(int newX, int newY) {
        return transformer.getIndexAtY(newX, newY, visibleRegion);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        transformer.drawOutlinedShape(graphics, x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        transformer.fillOutlinedShape(graphics, x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        transformer.fillOval(graphics, x, y, width, height);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        transformer.drawOval(graphics, x, y, width, height);
    }

    /**
     * Despite the path-style names, moveTo, lineTo and drawDot call the transformer's drawCursor,
     * drawForwardArrow and drawBackArrow respectively.
     */
    public void moveTo(int x, int y) {
        transformer.drawCursor(graphics, x, y);
    }

    public void lineTo(int xValue, int yValue) {
        transformer.drawForwardArrow(graphics, xValue, yValue);
    }

    public void drawDot(int xValue, int yValue) {
        transformer.drawBackArrow(graphics, xValue, yValue);
    }

    /**
     * Fills the shape translated to the given position; isInverse is forwarded to the transformer
     * as given.
     */
    public void drawShape(double xPosition, double yPosition, Shape pathShape, boolean isInverse) {
        transformer.fillTranslatedShape(graphics, xPosition, yPosition, pathShape, isInverse);
    }
}
