/*
 * Abstract base for mapping viewer drawing onto a particular layout. Subclasses supply the
 * primitive draw and fill calls, the forward and inverse point transforms, and start and end
 * positions. The base holds offset, span and padding values that are set only through final
 * setters. It also provides defaults: no squashing, no flipping, dimensions returned unchanged,
 * the whole frame as a single region and an identity transform.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.SquashedText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public abstract class SequenceViewerGraphicsTransformer {
    public abstract void drawRect(Graphics2D g, int x, int y, int width, int height);
    public abstract void fillRect(Graphics2D g, int x, int y, int width, int height);
    public abstract void fillOval(Graphics2D g, int arcX1, int arcY1, int width, int height);
    public abstract Point transformPoint(Point point);

    public void drawCenteredText(Graphics2D g, String text, int cx, int top) {
        Font f = g.getFont();
		// The text is passed to drawText at cx plus half its pixel width and at top minus the
		// font's centering offset, so a 30-pixel string at cx 100 goes to x 115.
		int pixelWidth = SequenceViewerUtilities.getStringWidth(text, f);
        int offset = (int)SequenceViewerUtilities.getCenteringOffset(g, f);
        drawText(g, text, cx + pixelWidth / 2, top - offset);
    }

    public abstract void drawText(Graphics2D g, String label, int ex, int by);
    public abstract void drawPolygon(Graphics2D g, Polygon polygon);
    public abstract void fillPolygon(Graphics2D g, Polygon polygon);
    
    public boolean supportsSquashing() {
        return false;
    }

    public boolean isFlipped() {
        return false;
    }

    public Dimension constrainDimension(Dimension dimension, Dimension maximum) {
        return dimension;
    }

    /**
     * By default the whole frame bounds form the only region in the list.
     */
    public List getRegions(Rectangle frameBounds) {
        List list = new ArrayList();
        list.add(frameBounds);
        return list;
    }

    public abstract int getStartPosition(int current, int length, Rectangle bounds);

    public abstract int getEndPosition(int current, int length, Rectangle bounds);

    public final void setOffset(int x, int y) {
        this.xOffset = x;
        this.yOffset = y;
    }

    public final void setSpan(int x, int y) {
        this.xSpan = x;
        this.ySpan = y;
    }

    public final void setPadding(int x, int y) {
        this.xPadding = x;
        this.yPadding = y;
    }

    public int getXSpan() {
        return xSpan;
    }

    public int getYSpan() {
        return ySpan;
    }

    public int getXPadding() {
        return xPadding;
    }

    private int xOffset;
    private int yOffset;
    private int xSpan;
    private int ySpan;
    private int xPadding;
    private int yPadding;

    public int calculateSize(Dimension framePreferredSize, Options options) {
        throw new RuntimeException("GAME OVER MAN!!1 GAME OVER!!!111!!!");
    }

    public AffineTransform getTransform(int index, Rectangle2D boundingRect2D) {
        return new AffineTransform();
    }

    public int getDefaultWidth() {
        throw new NotImplementedException();    }

    public int getSizeFor(int forSize) {
        throw new NotImplementedException();
    }

    public int getXOffset() {
        return xOffset;
    }

    public boolean fitsWithin(DimensionWithDoublePrecision preferredMapSize, Dimension size) {
        // With the default constrainDimension the preferred size comes back unchanged, so this
        // compares only its width with the available width; heights are not compared.
        final Dimension dimension = constrainDimension(preferredMapSize, size);
        return dimension.getWidth() <= size.getWidth();
    }

    private SquashedText squashedText = new SquashedText(true);
    private SquashedText unsquashedText = new SquashedText(false);

    /**
     * With the default supportsSquashing of false, this returns the unsquashed renderer whatever
     * the argument.
     */
    public SquashedText selectText(boolean squash) {
        return supportsSquashing()  &&  !squash ? squashedText : unsquashedText;
    }

    public void drawSquashableText(Graphics2D g, String text, int x, int y, int charWidth, int charHeight, boolean orientForward, boolean squashed) {
        SquashedText stext = selectText(squashed);
        Color oldColor = g.getColor();
        // The anchor point is transformed before drawing, and the graphics' current colour is
        // passed as the text colour.
        Point transformed = transformPoint(new Point(x, y));
        stext.draw(g, text, oldColor, transformed.x, transformed.y, charWidth, charHeight, orientForward);
    }

    public abstract void drawRectangle(Graphics2D g, int left, int top, int width, int height);

    public void setHoverPoint(Point point) {
    }

    public Point getTransformedCenter(Rectangle or) {
        // The rectangle's centre is truncated to integers and then mapped with
        // inverseTransformPoint rather than transformPoint.
        return inverseTransformPoint(new Point((int)or.getCenterX(), (int)or.getCenterY()));
    }

    public abstract Point inverseTransformPoint(Point p);
}
