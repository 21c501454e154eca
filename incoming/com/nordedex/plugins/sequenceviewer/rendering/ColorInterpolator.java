package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Colour arithmetic for the annotation renderers: shades, blends, faded and dark-theme variants.
 */
public final class ColorInterpolator {
    private ColorInterpolator() {
    }

    /** @return the colour with every channel moved by shift (clamped), keeping alpha */
    public static Color shiftColor(Color color, int shift) {
        return ColorBlender.adjustBrightness(color, shift);
    }

    /** @return the colour with every channel moved by amount (clamped), keeping alpha */
    public static Color adjustBrightness(Color color, int amount) {
        return ColorBlender.adjustBrightness(color, amount);
    }

    /** @return the colour moved towards (positive) or away from (negative) white by amount */
    public static Color interpolate(Color color, int amount) {
        return ColorBlender.adjustBrightness(color, amount);
    }

    /** @return under mixed with over, weight out of 256 (0 gives under) */
    public static Color interpolate(Color under, Color over, int weightOfOver) {
        return ColorBlender.mixColors(under, over, weightOfOver);
    }

    /** @return under mixed with over, weight out of 256 (0 gives under) */
    public static Color blend(Color under, Color over, int weightOfOver) {
        return ColorBlender.mixColors(under, over, weightOfOver);
    }

    /** @return a lighter variant of the colour, used for de-emphasised items */
    public static Color fade(Color color) {
        return ColorBlender.mixColors(Color.WHITE, color, 90);
    }

    /** @return the colour as shown on a dark theme: mixed a third of the way towards black */
    public static Color themeColor(Color color) {
        Color mixed = ColorBlender.mixColors(color, Color.BLACK, 85);
        return new Color(mixed.getRed(), mixed.getGreen(), mixed.getBlue(), color.getAlpha());
    }

    /** Fills the polygon with a vertical gradient from top through middle to bottom colour. */
    public static void fillGradient(Color top, Color middle, Color bottom, Polygon polygon, Graphics2D graphics, int x1, int y1, int x2, int y2) {
        ColorBlender.fillGradientPolygon(top, middle, bottom, polygon, graphics, x1, y1, x2, y2);
    }
}
