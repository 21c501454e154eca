package com.nordedex.utilities;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon that draws a line of text turned on its side, e.g. a label along the left edge of a plot.
 * The text takes the font and foreground of the component.
 */
public class VerticalTextIcon implements Icon {
    /** The text is drawn horizontally. */
    public static final int ROTATE_NONE = 1;
    /** The text is turned a quarter left, reading from bottom to top. */
    public static final int ROTATE_LEFT = 2;
    /** The text is turned a quarter right, reading from top to bottom. */
    public static final int ROTATE_RIGHT = 4;

    private final Component component;
    private final String text;
    private final int rotation;

    /**
     * @param rotation {@link #ROTATE_NONE}, {@link #ROTATE_LEFT} or {@link #ROTATE_RIGHT}
     */
    public VerticalTextIcon(Component component, String text, int rotation) {
        this.component = component;
        this.text = text;
        this.rotation = rotation;
    }

    private FontMetrics metrics() {
        return component.getFontMetrics(component.getFont());
    }

    private int textWidth() {
        return metrics().stringWidth(text);
    }

    private int textHeight() {
        return metrics().getHeight();
    }

    public int getIconWidth() {
        return rotation == ROTATE_NONE ? textWidth() : textHeight();
    }

    public int getIconHeight() {
        return rotation == ROTATE_NONE ? textHeight() : textWidth();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(component.getFont());
        g2.setColor(component.getForeground());
        int ascent = metrics().getAscent();
        if (rotation == ROTATE_LEFT) {
            g2.translate(x + ascent, y + textWidth());
            g2.rotate(-Math.PI / 2);
            g2.drawString(text, 0, 0);
        } else if (rotation == ROTATE_RIGHT) {
            g2.translate(x + textHeight() - ascent, y);
            g2.rotate(Math.PI / 2);
            g2.drawString(text, 0, 0);
        } else {
            g2.drawString(text, x, y + ascent);
        }
        g2.dispose();
    }
}
