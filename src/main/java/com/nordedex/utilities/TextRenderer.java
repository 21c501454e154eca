package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

/**
 * Draws a line of text inside a box, shortened with "..." if it doesn't fit and centred vertically.
 */
public class TextRenderer {

    private final boolean antialiased;

    /**
     * @param antialiased true to draw with text anti-aliasing on, false with it off
     */
    public TextRenderer(boolean antialiased) {
        this.antialiased = antialiased;
    }

    /**
     * Draws the text in the box whose top left corner is (x, y).
     *
     * @param centredHorizontally true to centre the text in the box, false to start it at x
     */
    public void drawText(Graphics2D g, String text, Color color, int x, int y, int width, int height, boolean centredHorizontally) {
        draw(g, text, color, x, y, width, height, centredHorizontally, false);
    }

    /**
     * Draws the text centred in the box whose top left corner is (x, y).
     *
     * @param clip true to cut off anything drawn outside the box
     */
    public void renderText(Graphics2D g, String text, Color color, int x, int y, int width, int height, boolean clip) {
        draw(g, text, color, x, y, width, height, true, clip);
    }

    private void draw(Graphics2D g, String text, Color color, int x, int y, int width, int height, boolean centred, boolean clip) {
        Font font = g.getFont();
        String shown = TextMetrics.truncateToWidth(text, font, width, 1, g);
        if (shown.isEmpty()) {
            return;
        }
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Color oldColor = g.getColor();
        Shape oldClip = g.getClip();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(color);
        if (clip) {
            g.clipRect(x, y, width, height);
        }
        int left = centred ? x + (width - TextMetrics.getStringWidth(shown, font, g)) / 2 : x;
        int baseline = (int) Math.round(y + height / 2.0 + TextMetrics.getBaselineOffset(g, font));
        g.drawString(shown, left, baseline);
        g.setClip(oldClip);
        g.setColor(oldColor);
        if (oldHint != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldHint);
        }
    }
}
