/*
 * Gives each standard amino-acid letter its own background color and pairs it with black text. '*'
 * gets a black fill with gray text, gaps and '.' get no fill, and any other character gets a dark
 * gray fill with white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * A scheme where background colors are unique for each character
 */
final class ColorSchemeProteinBackgroundScheme1 extends ColorScheme {
     ColorSchemeProteinBackgroundScheme1() {
        super("background1", "");
    }

    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        // Matching is case-sensitive, so lower-case letters fall through to white text, which
        // pairs with the dark gray fill that getResidueColor gives them.
        if(c == 'A' ||
                c == 'C' ||
                c == 'D' ||
                c == 'E' ||
                c == 'F' ||
                c == 'G' ||
                c == 'H' ||
                c == 'I' ||
                c == 'K' ||
                c == 'L' ||
                c == 'M' ||
                c == 'N' ||
                c == 'P' ||
                c == 'Q' ||
                c == 'R' ||
                c == 'S' ||
                c == 'T' ||
                c == 'U' ||
                c == 'V' ||
                c == 'W' ||
                c == 'Y' ||
                c == '-'
            ) {
            return Color.black;
        }
        if(c == '*') {
            return new Color(170, 170, 170);
        }
        return Color.white;
    }


    /**
     * Colors that are not Color constants are fields inherited from ColorScheme; some are
     * lightened once or twice with Color.brighter.
     */
    public Color getResidueColor(char c) {
        if(c == 'A') {
            return Color.LIGHT_GRAY;
        }
        else if(c == 'C') {
            return yellow;
        }
        else if(c == 'D') {
            return lightRed;
        }
        else if(c == 'E') {
            return Color.MAGENTA.brighter().brighter();
        }
        else if(c == 'F') {
            return khaki;
        }
        else if(c == 'G') {
            return oliveDrab.brighter();
        }
        else if(c == 'H') {
            return saddleBrown.brighter().brighter();
        }
        else if(c == 'I') {
            return seaGreen.brighter();
        }
        else if(c == 'K') {
            return lightSkyBlue;
        }
        else if(c == 'L') {
            return maroon.brighter();
        }
        else if(c == 'M') {
            return mediumVioletRed.brighter().brighter();
        }
        else if(c == 'N') {
            return Color.CYAN;
        }
        else if(c == 'P') {
            return Color.ORANGE.brighter();
        }
        else if(c == 'Q') {
            return steelBlue.brighter();
        }
        else if(c == 'R') {
            return cadetBlue.brighter();
        }
        else if(c == 'S') {
            return salmon.brighter();
        }
        else if(c == 'T') {
            return sandyBrown.brighter();
        }
        else if(c == 'U') {
            return darkGoldenrod.brighter();
        }
        else if(c == 'V') {
            return green;
        }
        else if(c == 'W') {
            return Color.PINK;
        }
        else if(c == 'Y') {
            return greenYellow;
        }
        else if(c == '*') {
            return Color.black;
        }
        else if(c == '-' || c == '.') {
            return null;
        }
        else {
            // Every other character, lower-case letters and letters such as B, X and Z included,
            // gets dark gray.
            return new Color(100, 100, 100);
        }
    }
}
