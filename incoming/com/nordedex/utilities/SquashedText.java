package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws text one character per cell, as residues are drawn: each character is centred in a cell
 * of a given width and height. When squashing, a character wider than its cell is narrowed to fit.
 */
public class SquashedText {

    private final boolean squash;

    /**
     * @param squash true to narrow characters that are wider than their cells
     */
    public SquashedText(boolean squash) {
        this.squash = squash;
    }

    /**
     * @param x             the left edge of the first cell
     * @param y             the top edge of the cells
     * @param orientForward false to draw each character upside down (turned half a circle in its
     *                      cell), as for text on the reverse strand
     */
    public void draw(Graphics2D g, String text, Color color, int x, int y, int charWidth, int charHeight, boolean orientForward) {
        Color oldColor = g.getColor();
        AffineTransform oldTransform = g.getTransform();
        Font font = g.getFont();
        g.setColor(color);
        double baselineOffset = TextMetrics.getBaselineOffset(g, font);
        for (int i = 0; i < text.length(); i++) {
            String character = String.valueOf(text.charAt(i));
            double width = TextMetrics.preciseStringWidth(character, font, g);
            double centreX = x + i * charWidth + charWidth / 2.0;
            double centreY = y + charHeight / 2.0;
            g.setTransform(oldTransform);
            g.translate(centreX, centreY);
            if (!orientForward) {
                g.rotate(Math.PI);
            }
            if (squash && width > charWidth && width > 0) {
                // in the narrowed coordinates the character keeps its own width
                g.scale(charWidth / width, 1);
            }
            g.drawString(character, (float) (-width / 2), (float) baselineOffset);
        }
        g.setTransform(oldTransform);
        g.setColor(oldColor);
    }
}
