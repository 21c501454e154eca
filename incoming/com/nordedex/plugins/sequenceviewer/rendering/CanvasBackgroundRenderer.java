package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the background of the viewer canvas in one colour.
 */
public class CanvasBackgroundRenderer {
    private Color backgroundColor = Color.WHITE;

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** Fills the area with the background colour. */
    public void paint(Graphics2D graphics, Rectangle area) {
        graphics.setColor(backgroundColor);
        graphics.fill(area);
    }
}
