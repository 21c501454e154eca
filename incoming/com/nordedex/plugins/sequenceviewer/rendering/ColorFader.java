package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;

/**
 * Makes colours of de-emphasised annotations lighter.
 */
public final class ColorFader {
    private ColorFader() {
    }

    /** @return the colour blended most of the way towards white */
    public static Color fade(Color color) {
        return ColorBlender.mixColors(Color.WHITE, color, 90);
    }
}
