package com.nordedex.geneious.publicapi.utilities;

import java.awt.Color;

/**
 * Conversions of colours.
 */
public final class ColorUtilities {
    private ColorUtilities() {
    }

    /**
     * @return the colour as html/css writes it, e.g. "#21252b" (alpha left out)
     */
    public static String getColorHexString(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
