package com.nordedex.geneious.publicapi.utilities;

import java.awt.Color;

/**
 * Helpers for colours.
 */
public final class ColorUtilities {
    private ColorUtilities() {
    }

    /**
     * @return the perceived brightness of the colour, from 0 (black) to 255 (white)
     */
    private static double luminosity(Color color) {
        return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
    }

    /**
     * Makes the colour lighter or darker, keeping its hue, so that its perceived brightness (0 to 255) lies
     * between the minimum and maximum. A colour already in range is returned unchanged.
     */
    public static Color adjustColorToBeWithinLuminosityRange(Color color, int minimumLuminosity, int maximumLuminosity) {
        double luminosity = luminosity(color);
        if (luminosity > maximumLuminosity) {
            // darken by scaling towards black
            double factor = maximumLuminosity / luminosity;
            return new Color(scale(color.getRed(), factor), scale(color.getGreen(), factor), scale(color.getBlue(), factor), color.getAlpha());
        }
        if (luminosity < minimumLuminosity) {
            // lighten by blending towards white
            double towardsWhite = (minimumLuminosity - luminosity) / (255 - luminosity);
            return new Color(blend(color.getRed(), towardsWhite), blend(color.getGreen(), towardsWhite), blend(color.getBlue(), towardsWhite), color.getAlpha());
        }
        return color;
    }

    private static int scale(int component, double factor) {
        return (int) Math.max(0, Math.min(255, Math.round(component * factor)));
    }

    private static int blend(int component, double towardsWhite) {
        return (int) Math.max(0, Math.min(255, Math.round(component + (255 - component) * towardsWhite)));
    }
}
