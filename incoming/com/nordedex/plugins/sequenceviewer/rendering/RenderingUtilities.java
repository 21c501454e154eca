package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Drawing helpers for annotation arrows.
 */
public final class RenderingUtilities {
    private RenderingUtilities() {
    }

    /** @return the colour with every channel moved by shift (clamped), keeping alpha */
    public static Color shiftColor(Color color, int shift) {
        return ColorBlender.adjustBrightness(color, shift);
    }

    /**
     * Fills the polygon with a vertical gradient from top through middle to bottom colour, or with
     * the middle colour alone when flat is true.
     */
    public static void fillGradientPolygon(Color top, Color middle, Color bottom, Polygon polygon, Graphics2D graphics, int x1, int y1, int x2, int y2, boolean flat) {
        if (flat) {
            graphics.setColor(middle);
            graphics.fillPolygon(polygon);
        } else {
            ColorBlender.fillGradientPolygon(top, middle, bottom, polygon, graphics, x1, y1, x2, y2);
        }
    }
}
