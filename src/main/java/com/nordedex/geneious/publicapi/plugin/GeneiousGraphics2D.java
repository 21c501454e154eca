/*
 * Declares a drawing surface that plugin code paints through instead of a raw Graphics2D. It
 * covers shape, line and text calls in integer coordinates, plus the colour, font, stroke, paint,
 * composite and rendering-hint state those calls use. It also has helpers that place text centred
 * on a point or within a width. Code needing anything else can reach the underlying Graphics2D
 * through the last two methods.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Drawing and text controls implementation-independent drawing methods and font handling
 *
 */
public interface GeneiousGraphics2D {
    void drawPolygon(Polygon polygon);

    void setRenderingHint(RenderingHints.Key hintKey, Object hintValue);

    Object getRenderingHint(RenderingHints.Key hintKey);

    void setComposite(Composite composite);

    Composite getComposite();

    void fillPolygon(Polygon polygon);

    void setColor(Color c);

    void setFont(Font font);

    void setStroke(Stroke s);

    void setPaint(Paint paint);

    Color getColor();

    Stroke getStroke();

    Paint getPaint();

    Font getFont();

    /**
     * For every text method here the y coordinate names the baseline, so glyphs are drawn mostly
     * above it.
     */
    void drawString(String text, int baselineX, int baselineY);

    /**
     * The x coordinate is the string's centre, so its measured width decides where drawing begins.
     */
    void drawStringCentred(String s, int centreX, int baselineY);

    void drawStringWithinBounds(String s, int x, int baselineY, int maxWidth, int padding, boolean anchorLeft);

    void fillRect(int x, int y, int width, int height);

    void drawRect(int x, int y, int width, int height);

    void drawLine(int startX, int startY, int endX, int endY);

    void drawPolyLine(int[] xPoints, int[] yPoints, int numPoints);

    void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    void fillOval(int x, int y, int width, int height);

    void drawOval(int x, int y, int width, int height);

    /**
     * @return the underlying Graphics2D when drawing on it directly gives the same result (no
     * fractional positioning), else null
     */
    java.awt.Graphics2D getGraphicsIfFlat();

    /**
     * @return the underlying Graphics2D
     */
    java.awt.Graphics2D getRealGraphics();
}
