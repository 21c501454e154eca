/*
 * Nucleotide scheme that colors each base's background, with black text, light gray dots and no
 * fill for other characters.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeDNABackgroundScheme1 extends ColorScheme {

    @Override
    public Color foregroundColor(char ch) {
        if (ch == '.') {
            return Color.lightGray;
        } else {
            return Color.black;
        }
    }

    @Override
    public Color backgroundColor(char ch) {
        // T and U share green; characters not listed return null, meaning no background.
        if (ch=='A') return lightRed;
            // guanine
        else if (ch=='G') return yellow;
            // U or T - they share a color
        else if (ch=='T') return green;
        else if (ch=='U') return green;
        else if (ch=='C') return lightBlue;
        return null;
    }

    @Override
    public String getSchemeName() {
        return "Background 1";
    }
}
