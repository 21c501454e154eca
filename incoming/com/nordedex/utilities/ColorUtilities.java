package com.nordedex.utilities;

import java.awt.Color;

/**
 * Colour helpers based on luminosity (perceived brightness, 0 to 255).
 */
public class ColorUtilities {

    private ColorUtilities() {
    }

    /**
     * @return the colour's perceived brightness, from 0 (black) to 255 (white)
     */
    private static double luminosity(Color color) {
        return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
    }

    /**
     * @return black or white, whichever stands out more on the given colour
     */
    public static Color getContrastingColor(Color background) {
        return luminosity(background) > 127 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return the colour for text drawn on top of the given colour
     */
    public static Color getTextColor(Color background) {
        return getContrastingColor(background);
    }

    /**
     * @return the grey of the same luminosity
     */
    public static Color toGrayscale(Color color) {
        int grey = (int) Math.round(luminosity(color));
        return new Color(grey, grey, grey, color.getAlpha());
    }
}
