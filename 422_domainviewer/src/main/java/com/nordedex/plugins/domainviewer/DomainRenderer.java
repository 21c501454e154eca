/*
 * Draws domain segments as filled rounded rectangles with a black border and a centred white
 * label, draws thin grey centre lines across stretches between domains, and fills pale highlight
 * bands. The Position passed to drawDomain decides which ends of a segment are squared off, so
 * that a domain split across rows reads as one continuous shape. The gap set through setGap pads
 * highlight bands and padded bounds above and below. Labels are sized from the segment height and
 * drawn in a font taken from the first Graphics a label is drawn on, cached statically and
 * restored after each label.
 */
package com.nordedex.plugins.domainviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class DomainRenderer {
    enum Mouseoveredness {
        NONE,
        CURRENT,
        PREVIOUS,

        PREVIOUS_NO_GAP_LEFT, PREVIOUS_NO_GAP_RIGHT,
        PREVIOUS_NO_GAP_LEFT_OR_RIGHT
    }

    /**
     * START, END and MIDDLE mark the segments of a domain that runs over more than one row, and
     * COMPLETE marks a domain drawn whole; paintDomain rounds both ends only for COMPLETE.
     */
    enum Position {
        START,
        COMPLETE,
        END,
        MIDDLE
    }

    private static final Color borderColour = Color.BLACK;
    private static final Color labelColour = Color.WHITE;
    private static final Color highlightColour = new Color(225, 225, 255);
    private static final Color accentColour = new Color(178, 140, 0);
    /**
     * Vertical padding in pixels applied above and below highlight bands and padded bounds; it
     * stays 0 until setGap is called.
     */
    private int gap;

    void setGap(int gap) {
        this.gap = gap;
    }

    /**
     * Widens the rectangle by 1 pixel on the left and 3 on the right (x - 1, width + 4) and by gap
     * above and below, e.g. (10, 20, 50, 8) with gap 2 becomes (9, 18, 54, 12).
     */
    Rectangle paddedBounds(Rectangle rectangle) {
        return new Rectangle(rectangle.x - 1, rectangle.y - gap, rectangle.width + 4, rectangle.height + (2 * gap));
    }

    void fillHighlightRect(Rectangle rectangle, Graphics g) {
        fillHighlightBand(rectangle.x, rectangle.y, rectangle.width, rectangle.height, g);
    }

    /**
     * Returns without drawing when either size is 0; otherwise the band reaches gap pixels beyond
     * the rectangle at the top and at the bottom.
     */
    private void fillHighlightBand(int x, int y, int width, int height, Graphics g) {
        if (width == 0 || height == 0) {
            return;
        }
        g.setColor(highlightColour);
        g.fillRect(x, y - gap, width, height + (gap * 2));
    }

    void drawDomain(Rectangle bounds, Color fillColour, String label, Graphics g, Position position, Mouseoveredness mouseoveredness) {
        paintDomain(bounds.x, bounds.y, bounds.width, bounds.height, fillColour, label, g, position, mouseoveredness);
    }

    /**
     * Fraction of the segment height used both for the corner arc width (before cornerRadius caps
     * it) and for the arc height.
     */
    private static double cornerRatio = 0.5;

    private void paintDomain(int x, int y, int width, int height, Color fillColour, String label, Graphics g, Position position, Mouseoveredness mouseoveredness) {
        int cornerRadius = cornerRadius(height, width);
        int cornerHeight = (int) (height * cornerRatio);
        boolean highlighted = false;

        g.setColor(fillColour);
        // The fill is one pixel larger because in AWT drawRoundRect covers width + 1 by height + 1
        // pixels while fillRoundRect covers width by height, so this keeps the fill flush with the
        // outline.
        g.fillRoundRect(x, y, width + 1, height + 1, cornerRadius, cornerHeight);
        g.setColor(highlighted ? accentColour : borderColour);
        g.drawRoundRect(x, y, width, height, cornerRadius, cornerHeight);

        // segments that continue from or onto another row get square ends on that side
        boolean straightStart = position == Position.END || position == Position.MIDDLE;
        boolean straightEnd = position == Position.START || position == Position.MIDDLE;
        if (straightStart) {
            g.setColor(fillColour);
            // Paints over the rounded corners on this side with a fill-coloured block, which also
            // covers the vertical border there, then redraws only the top and bottom edges so the
            // end looks open and square.
            g.fillRect(x, y, cornerRadius + 1, height + 1);
            g.setColor(highlighted ? accentColour : borderColour);
            g.drawLine(x, y, x + cornerRadius, y);
            g.drawLine(x, y + height, x + cornerRadius, y + height);
        }
        if (straightEnd) {
            g.setColor(fillColour);
            g.fillRect(x + width - cornerRadius, y, cornerRadius + 1, height + 1);
            g.setColor(highlighted ? accentColour : borderColour);
            g.drawLine(x + width - cornerRadius, y, x + width, y);
            g.drawLine(x + width - cornerRadius, y + height, x + width, y + height);
        }

        // Drawn after the fill and border so the text sits on top of them.
        drawLabel(g, label, labelColour, x, y, width, height);
    }

    void drawCentreLine(Rectangle bounds, Graphics g) {
        paintCentreLine(bounds.x, bounds.y, bounds.width, bounds.height + 1, g);
    }

    /**
     * The bar starts 40% of the way down and is 20% of the height, at least 1 pixel; e.g.
     * drawCentreLine with height 20 passes 21, giving a bar 8 pixels down and 4 high.
     */
    private void paintCentreLine(int x, int y, int width, int height, Graphics g) {
        if (width == 0) {
            return;
        }
        y = y + (int) (height * 0.4);
        height = Math.max(1, (int) (height * 0.2));
        g.setColor(new Color(150, 150, 150));
        
        g.fillRect(x, y, width + 1, height + 1);

        g.setColor(Color.BLACK);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);
    }

    /**
     * Half the height, capped at half the width so a narrow segment never gets arcs wider than
     * itself; e.g. height 20 and width 6 give 10, capped to 3.
     */
    private int cornerRadius(int height, int width) {
        int value = (int) (height * cornerRatio);
        if (value > width / 2) {
            return width / 2;
        }
        return value;
    }

    /**
     * Static, so it is shared by every renderer and holds the font of whichever Graphics first
     * drew a label.
     */
    private static Font cachedFont = null;

    private static void drawLabel(Graphics g, String label, Color color, int x, int y, int width, int height) {
        // Starts at 80% of the height less 2 points; e.g. height 20 gives 14.4, while height 13
        // gives 8.8, below 9, so no label is drawn.
        float size = (float) (0.8 * (height - 2));
        if (size < 9f) {
            return;
        } else if (size > 15f) {
            size = 15f;
        }
        g.setColor(color);
        if (cachedFont == null) {
            cachedFont = g.getFont();
        }
        int centreX = x + width / 2;
        int centreY = y + height / 2;
        Font font = cachedFont.deriveFont(size);
        Rectangle2D bounds = stringBounds(label, font);
        // Steps the size down one point at a time until the text is no wider than the segment.
        while (bounds.getWidth() > width) {
            size -= 1f;
            font = cachedFont.deriveFont(size);
            bounds = stringBounds(label, font);
        }
        // The label is drawn only if it is strictly narrower and shorter than the segment; either
        // way the cached font is put back afterwards.
        if (bounds.getWidth() < width && bounds.getHeight() < height) {
            int labelx = centreX - (int) bounds.getWidth() / 2;
            int labely = centreY + (int) bounds.getHeight() / 2 - 1;
            g.setFont(font);
            g.drawString(label, labelx, labely);
        }
        g.setFont(cachedFont);
    }

    /**
     * Measures with an identity transform, anti-aliasing and fractional metrics, so the result
     * does not depend on the Graphics being painted.
     */
    static Rectangle2D stringBounds(String text, Font font) {
        return font.getStringBounds(text, new FontRenderContext(new AffineTransform(), true, true));
    }
}
