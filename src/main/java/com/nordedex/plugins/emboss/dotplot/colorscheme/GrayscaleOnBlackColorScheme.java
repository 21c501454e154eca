/*
 * Inverts the grayscale shading for the black tiles inherited from ClassicOnBlackColorScheme:
 * lines get brighter with length, from 0.1 gray at length 1 to white from length 91 on.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class GrayscaleOnBlackColorScheme extends ClassicOnBlackColorScheme {
    public String toString() {
        return "Grayscale on Black";
    }

    public Color getLineColor(Line line) {
        float colorA = Math.min(line.length - 1, ClassicColorScheme.LENGTH_SCALE) / ClassicColorScheme.LENGTH_SCALE;
        colorA += .1f;
        colorA = Math.max(Math.min(colorA, 1.0f), 0.0f);
        return new Color(colorA, colorA, colorA);
    }
}
