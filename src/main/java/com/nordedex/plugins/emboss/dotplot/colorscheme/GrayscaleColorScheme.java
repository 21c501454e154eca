/*
 * Shades lines by length only, from light gray when short to black when long, and ignores diagonal
 * type.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class GrayscaleColorScheme extends ClassicColorScheme {
    public String toString() {
        return "Grayscale";
    }

    public Color getLineColor(Line line) {
        float colorA = Math.min(line.length - 1, ClassicColorScheme.LENGTH_SCALE) / ClassicColorScheme.LENGTH_SCALE;
        // The 0.1 offset makes a line of length 1 light gray (0.9) rather than white; lines of
        // length 91 or more reach black.
        colorA += .1f;
        colorA = Math.max(Math.min(colorA, 1.0f), 0.0f);
        return new Color(1 - colorA, 1 - colorA, 1 - colorA);
    }
}
