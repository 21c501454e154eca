/*
 * Protein scheme that colors the text of each amino-acid letter and leaves the background unset.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeProteinForegroundScheme1 extends ColorScheme {

    @Override
    public Color foregroundColor(char ch) {
        // Dots are light gray and every unlisted character, gaps included, falls through to black.
        if(ch == '.') {
            return Color.lightGray;
        } else if(ch == 'A') {
            return Color.BLACK;
        } else if(ch == 'C') {
            return darkYellow;
        } else if(ch == 'D') {
            return darkRed;
        } else if(ch == 'E') {
            return Color.MAGENTA;
        } else if(ch == 'F') {
            return Color.DARK_GRAY;
        } else if(ch == 'G') {
            return oliveDrab;
        } else if(ch == 'H') {
            return brown;
        } else if(ch == 'I') {
            return seaGreen;
        } else if(ch == 'K') {
            return Color.BLUE;
        } else if(ch == 'L') {
            return maroon;
        } else if(ch == 'M') {
            return violetRed;
        } else if(ch == 'N') {
            // CYAN darkened by 0.7 gives (0,178,178).
            return Color.CYAN.darker();
        } else if(ch == 'P') {
            return Color.ORANGE;
        } else if(ch == 'Q') {
            return steelBlue;
        } else if(ch == 'R') {
            return cadetBlue;
        } else if(ch == 'S') {
            return salmon;
        } else if(ch == 'T') {
            return sandyBrown;
        } else if(ch == 'U') {
            return goldenrod;
        } else if(ch == 'V') {
            return darkGreen;
        } else if(ch == 'W') {
            return Color.PINK.darker();
        } else if(ch == 'Y') {
            return deepGreen;
        }

        return Color.black;
    }

    @Override
    public Color backgroundColor(char ch) {
        // No background for any character; only the text carries color.
        return null;
    }

    @Override
    public String getSchemeName() {
        return "Foreground 1";
    }
}
