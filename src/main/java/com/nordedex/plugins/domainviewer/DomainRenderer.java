/*
 * Paints domain boxes, background bands and separator bars with AWT `Graphics`. A domain split
 * across several on-screen segments is drawn piece by piece. `Position` controls which ends keep
 * rounded corners and which are squared off where the domain continues. Backgrounds and `expand`
 * grow rectangles vertically by `verticalMargin` so they can sit behind the boxes. Labels are
 * centred and shrunk to fit, and are skipped in boxes that are too small.
 */
package com.nordedex.plugins.domainviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class DomainRenderer {

    private static final Color BORDER_COLOR = Color.BLACK;
    private static final Color TEXT_COLOR = Color.WHITE;
    private static final Color BACKGROUND_COLOR = new Color(225, 225, 255);
    private static final Color HIGHLIGHT_BORDER = new Color(178, 140, 0);
    private int verticalMargin;

    public enum Position {
        START, COMPLETE, END, MIDDLE,
    }

    /**
     * Extra pixels added above and below by background fills and `expand`. The default is 0 until
     * set.
     */
    public void setVerticalMargin(final int verticalMargin) {
        this.verticalMargin = verticalMargin;
    }

    public enum Mouseoveredness {
        NONE, CURRENT, PREVIOUS,
        PREVIOUS_NO_GAP_LEFT, PREVIOUS_NO_GAP_RIGHT,
        PREVIOUS_NO_GAP_LEFT_OR_RIGHT
    }

    public Rectangle expand(Rectangle rect) {
        return new Rectangle(rect.x - 1, rect.y - verticalMargin, rect.width + 4, rect.height + 2 * verticalMargin);
    }

    public void fillBackground(Rectangle rect, Graphics g) {
        fillBackground(rect.x, rect.y, rect.width, rect.height, g);
    }

    private void fillBackground(final int xPos, final int yPos, final int width, final int height, final Graphics g) {
        // A zero-width or zero-height area draws nothing, even if the margin would make it
        // visible.
        if (width == 0 || height == 0) return;

        g.setColor(BACKGROUND_COLOR);
        g.fillRect(xPos, yPos - verticalMargin, width, height + verticalMargin * 2);
    }

    public void drawDomain(Rectangle rect, Color color, String name, Graphics g, Position position, Mouseoveredness highlighted) {
        drawDomain(rect.x, rect.y, rect.width, rect.height, color, name, g, position, highlighted);
    }

    private static double ROUND_RATIO = .5;

    private void drawDomain(final int xPos, final int yPos, final int width, final int height, final Color color,
                              final String name, final Graphics g, final Position position, final Mouseoveredness highlighted) {
        // The corner arc is half the height, capped at half the width. Height 16 and width 10 give
        // 8, capped to 5.
        int cornerArc = cornerArc(height, width);
        int gradientDelta = (int) (height * ROUND_RATIO);
        boolean highlight = false;

        // rounded border
        g.setColor(color);
        // The fill is one pixel larger than the outline because `drawRoundRect` covers width+1 by
        // height+1 pixels, so the fill reaches the border's right and bottom edges.
        g.fillRoundRect(xPos, yPos, width + 1, height + 1, cornerArc, gradientDelta);
        g.setColor(highlight ? HIGHLIGHT_BORDER : BORDER_COLOR);
        g.drawRoundRect(xPos, yPos, width, height, cornerArc, gradientDelta);

        // square off corners:
        boolean leftFlat = (position == Position.END || position == Position.MIDDLE);
        boolean rightFlat = (position == Position.START || position == Position.MIDDLE);
        // Painting over the rounded corner also covers the vertical border on that side. Only the
        // top and bottom lines are redrawn, leaving the end open where the domain continues into
        // another segment.
        if (leftFlat) {
            g.setColor(color);
            g.fillRect(xPos, yPos, cornerArc + 1, height + 1);
            g.setColor(highlight ? HIGHLIGHT_BORDER : BORDER_COLOR);
            g.drawLine(xPos, yPos, xPos + cornerArc, yPos);
            g.drawLine(xPos, yPos + height, xPos + cornerArc, yPos + height);
        }
        if (rightFlat) {
            g.setColor(color);
            g.fillRect(xPos + width - cornerArc, yPos, cornerArc + 1, height + 1);
            g.setColor(highlight ? HIGHLIGHT_BORDER : BORDER_COLOR);
            g.drawLine(xPos + width - cornerArc, yPos, xPos + width, yPos);
            g.drawLine(xPos + width - cornerArc, yPos + height, xPos + width, yPos + height);
        }

        // centered text if space permits
        drawLabel(g, name, TEXT_COLOR, xPos, yPos, width, height);
    }

    /**
     * The extra pixel of height makes the separator proportions match the filled box height.
     */
    public void drawBackground(Rectangle rect, Graphics g) {
        drawSeparator(rect.x, rect.y, rect.width, rect.height + 1, g);
    }

    public void drawSeparator(final int xPos, final int yPos, final int width, final int height, final Graphics g) {
        // The bar starts 40% down and is 20% thick, at least 1 pixel. With height 17 it starts 6
        // pixels down and is 3 thick, outlined in black at both edges.
        final int lineHeight = yPos + (int) (0.4 * height);
        int lineThickness = (int) (0.2 * height);
        if (lineThickness == 0) lineThickness = 1;
        
        g.setColor(new Color(150, 150, 150));
        g.fillRect(xPos, lineHeight, width + 1, lineThickness + 1);
        g.setColor(Color.BLACK);
        g.drawLine(xPos, lineHeight, xPos + width, lineHeight);
        g.drawLine(xPos, lineHeight + lineThickness, xPos + width, lineHeight + lineThickness);
    }

    private int cornerArc(final int height, final int width) {
        int cornerArc = (int) (height * ROUND_RATIO);
        if (cornerArc > width / 2) cornerArc = width / 2;
        return cornerArc;
    }

    /**
     * Captured from the first `Graphics` that draws a label and shared by all renderers. Later
     * sizes are derived from it, and the caller's font is reset to it afterwards.
     */
    private static Font baseFont = null;

    private static void drawLabel(Graphics g, String name, Color textColor, int xPos, int yPos, int width, int height) {
        // The size starts at 80% of the inner height, so height 16 gives 11.2. Below 9 no label is
        // drawn, and it is capped at 15. It then drops one point at a time until the text is no
        // wider than the box.
        float maxFontSize = (float) (0.80 * (height - 2));
        if (maxFontSize < 9) {
            return;
        } else if (maxFontSize > 15) {
            maxFontSize = 15;
        }
        g.setColor(textColor);
        if (baseFont == null) {
            baseFont = g.getFont();
        }
        Font font = baseFont.deriveFont(maxFontSize);
        Rectangle2D textBounds = measure(name, font);
        while (textBounds.getWidth() > width) {
            maxFontSize -= 1;
            font = baseFont.deriveFont(maxFontSize);
            textBounds = measure(name, font);
        }
        int boxCentreX = xPos + width / 2;
        int boxCentreY = yPos + height / 2;
        // Text is drawn only when strictly smaller than the box both ways. The baseline sits half
        // the text height below the centre.
        if (textBounds.getWidth() < width && textBounds.getHeight() < height) {   // centered text label if it fits
            int centeredTextX = boxCentreX - (int) textBounds.getWidth() / 2;
            int centeredTextY = boxCentreY + (int) textBounds.getHeight() / 2 - 1;
            g.setFont(font);
            g.drawString(name, centeredTextX, centeredTextY);
        }
        g.setFont(baseFont);
    }

    public static Rectangle2D measure(final String s, final Font font) {
        // Measures with an identity transform and antialiasing and fractional metrics turned on,
        // independent of the target `Graphics`.
        final FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        return font.getStringBounds(s, frc);
    }
}
