/*
 * Supplies light text colors for nucleotides and hands the wrapped scheme to
 * ForegroundDecoratorScheme.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeDNALightForeground extends ForegroundDecoratorScheme {

    public ColorSchemeDNALightForeground(final ColorScheme original) {
        super(original);
    }

    @Override
    public Color foregroundColor(char ch) {
        // Dots get light gray, A, G, T, U and C get their dark colors, and every other character
        // falls through to black.
        if (ch == '.') {
            return Color.lightGray;
        }
        
        else if (ch == 'A') return darkRed;
        else if (ch == 'G') return darkYellow;
            // U or T - they share a color
        else if (ch == 'T') return darkGreen;
        else if (ch == 'U') return darkGreen;
            // cytosine
        else if (ch == 'C') return darkBlue;

        return Color.black;
    }

    @Override
    public String getForegroundSchemeName() {
        return "Foreground 1";
    }
}
