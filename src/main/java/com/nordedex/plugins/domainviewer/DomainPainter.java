/*
 * Draws the pieces of a domain diagram onto a Graphics: rounded domain bars with centred labels,
 * the grey backbone line and shaded gap rectangles. It keeps no geometry of its own; callers pass
 * in rectangles that a layout computed. margin, set through setMargin, widens gaps and expanded
 * rectangles vertically. The label font is taken from the first Graphics used and cached in a
 * static field, so every painter shares it.
 */
package com.nordedex.plugins.domainviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class DomainPainter {
    /**
     * Which piece of a row-split domain a rectangle is; COMPLETE means the domain is not split.
     */
    enum Position {
        START,
        COMPLETE,
        END,
        MIDDLE
    }

    enum Mouseoveredness {
        NONE,
        CURRENT,
        PREVIOUS,
        PREVIOUS_NO_GAP_LEFT,
        PREVIOUS_NO_GAP_RIGHT,
        PREVIOUS_NO_GAP_LEFT_OR_RIGHT
    }

    void setMargin(int marginSize) {
        margin = marginSize;
    }

    /**
     * Grows r by margin above and below, one pixel to the left, and three pixels past its old
     * right edge.
     */
    Rectangle expand(Rectangle r) {
        return new Rectangle(r.x - 1, r.y - margin, r.width + 4, r.height + 2 * margin);
    }

    void paintGap(Rectangle rectangle, Graphics g) {
        paintGapAt(rectangle.x, rectangle.y, rectangle.width, rectangle.height, g);
    }

    private void paintGapAt(int x, int y, int width, int height, Graphics g) {
        // A gap with zero width or height draws nothing. Otherwise the fill extends margin pixels
        // above and below.
        if (width == 0 || height == 0)  {
            return;
        }

        g.setColor(gapColor);
        g.fillRect(x, y - margin, width, height + margin * 2);
    }

    void paintDomain(Rectangle rectangle, Color backgroundColour, String labelText, Graphics g, Position position, Mouseoveredness mouseoveredness) {
        paintDomainAt(rectangle.x, rectangle.y, rectangle.width, rectangle.height, backgroundColour, labelText, g, position, mouseoveredness);
    }

    private static final Color borderColor = Color.BLACK;
    private static final Color textColor = Color.WHITE;
    private static final Color gapColor = new Color(225, 225, 255);
    private static final Color highlightColor = new Color(178, 140, 0);

    private static double cornerRatio = 0.5;

    private void paintDomainAt(int x, int y, int width, int height, Color backgroundColour, String labelText, Graphics g, Position position, Mouseoveredness mouseoveredness) {
        // The horizontal arc is capped at half the width, while the vertical arc is always half
        // the height. For height 16 and width 10 the arcs are 5 and 8.
        int arc = getCornerRadius(height, width);
        int arcy = (int) (height * cornerRatio);
        boolean drawHighlight = false;

        g.setColor(backgroundColour);
        // The fill is one pixel larger than the outline so it reaches under the border.
        g.fillRoundRect(x, y, width + 1, height + 1, arc, arcy);

        g.setColor(drawHighlight ? highlightColor : borderColor);
        g.drawRoundRect(x, y, width, height, arc, arcy);

        // These flags square corners rather than round them. END and MIDDLE get a square left end,
        // and START and MIDDLE a square right end. COMPLETE keeps both ends round.
        final boolean leftRounded = position == Position.END || position == Position.MIDDLE;
        final boolean rightRounded = position == Position.START || position == Position.MIDDLE;

        // Covers the rounded corner with fill colour, then redraws straight top and bottom border
        // lines across it.
        if (leftRounded) {
            g.setColor(backgroundColour);
            g.fillRect(x, y, arc + 1, height + 1);

            g.setColor(drawHighlight ? highlightColor : borderColor);
            g.drawLine(x, y, x + arc, y);
            g.drawLine(x, y + height, x + arc, y + height);
        }

        if (rightRounded) {
            g.setColor(backgroundColour);
            g.fillRect(x + width - arc, y, arc + 1, height + 1);

            g.setColor(drawHighlight ? highlightColor : borderColor);
            g.drawLine(x + width - arc, y, x + width, y);
            g.drawLine(x + width - arc, y + height, x + width, y + height);
        }

        drawLabel(g, labelText, textColor, x, y, width, height);
    }

    void paintBackbone(Rectangle rectangle, Graphics g) {
        paintBackboneAt(rectangle.x, rectangle.y, rectangle.width, rectangle.height + 1, g);
    }

    private void paintBackboneAt(int x, int y, int width, int height, Graphics g) {
        if (width == 0) {
            return;
        }

        // The bar's top sits 40% of the way down and it is 20% tall, at least 1 px. A height of 17
        // puts its top 6 px down and makes it 3 px tall.
        final int cornerRadius = (int) (0.4 * height);
        final int top = y + cornerRadius;
        final int barHeight = Math.max(1, (int) (height * 0.2));
        g.setColor(new Color(150, 150, 150));
        g.fillRect(x, top, width + 1, barHeight + 1);

        g.setColor(Color.BLACK);
        g.drawLine(x, top, x + width, top);
        g.drawLine(x, top + barHeight, x + width, top + barHeight);
    }

    private int getCornerRadius(int height, int width) {
        int radius = (int) (height * cornerRatio);
        return radius > width / 2 ? width / 2 : radius;
    }

    private static Font labelFont = null;

    private static void drawLabel(Graphics g, String label, Color colour, int x, int y, int width, int height) {
        // The size is 80% of the height minus two, capped at 15; a label that would be under 9
        // points is skipped. A height of 16 gives 11.2.
        float fontSize = (float) (0.8 * (height - 2));
        if (fontSize < 9.0f) {
            return;
        } else if (fontSize > 15) {
            fontSize = 15;
        }
        
        g.setColor(colour);

        if (labelFont == null) {
            labelFont = g.getFont();
        }
        Font f = labelFont.deriveFont(fontSize);
        Rectangle2D bounds = measureString(label, f);
        // Shrinks the font one point at a time until the label is no wider than the bar.
        while (bounds.getWidth() > width) {
            fontSize -= 1.0f;
            f = labelFont.deriveFont(fontSize);
            bounds = measureString(label, f);
        }

        int middleX = x + width / 2;
        int middleY = y + height / 2;

        // The label is drawn only if it fits strictly inside the bar. The baseline is set half the
        // text height below the centre.
        if ((bounds.getWidth() < width) && (bounds.getHeight() < height)) {
            int labelX = middleX - (int) bounds.getWidth() / 2;
            int labelY = middleY + (int) bounds.getHeight() / 2 - 1;
            g.setFont(f);
            g.drawString(label, labelX, labelY);
        }
        
        // Leaves g set to the cached label font.
        g.setFont(labelFont);
    }

    static Rectangle2D measureString(String labelText, Font f) {
        // Measured with an identity transform and with anti-aliasing and fractional metrics on,
        // whatever Graphics is being painted.
        return f.getStringBounds(labelText, new FontRenderContext(new AffineTransform(), true, true));
    }

    /**
     * Stays 0 until setMargin is called.
     */
    private int margin;
}
