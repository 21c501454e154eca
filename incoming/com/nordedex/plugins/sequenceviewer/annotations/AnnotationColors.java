package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

/**
 * Colour variants used to draw annotations.
 */
public final class AnnotationColors {
    private AnnotationColors() {
    }

    /** @return a darker shade of the colour, for the lower edge of an annotation */
    public static Color darken(Color color) {
        return ColorBlender.adjustBrightness(color, -40);
    }
}
