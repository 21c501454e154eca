package com.nordedex.utilities;

import java.awt.Color;

/**
 * Picks colours that stand out against others.
 */
public class ColorContrast {

    private ColorContrast() {
    }

    /**
     * @return black or white, whichever stands out more on the given colour
     */
    public static Color getContrastingColor(Color background) {
        return ColorUtilities.getContrastingColor(background);
    }
}
