/*
 * Gives each standard amino-acid letter its own text color and no residue background. '.' is light
 * gray, and every other character, including '*', gaps and lower-case letters, is black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * A scheme where text colors are unique for each character
 */
final class ColorSchemeProteinForegroundScheme1 extends ColorScheme {
    ColorSchemeProteinForegroundScheme1() {
        super("foreground1", "");
    }

    /**
     * Colors that are not Color constants are fields inherited from ColorScheme; several Color
     * constants are darkened with Color.darker.
     */
    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        if(c == 'A') {
            return Color.BLACK;
        }
        else if(c == 'C') {
            return darkerYellow;
        }
        else if(c == 'D') {
            return darkerRed;
        }
        else if(c == 'E') {
            return Color.MAGENTA;
        }
        else if(c == 'F') {
            return Color.DARK_GRAY;
        }
        else if(c == 'G') {
            return oliveDrab;
        }
        else if(c == 'H') {
            return saddleBrown;
        }
        else if(c == 'I') {
            return seaGreen;
        }
        else if(c == 'K') {
            return Color.BLUE;
        }
        else if(c == 'L') {
            return maroon;
        }
        else if(c == 'M') {
            return mediumVioletRed;
        }
        else if(c == 'N') {
            return Color.CYAN.darker();
        }
        else if(c == 'P') {
            return Color.ORANGE;
        }
        else if(c == 'Q') {
            return steelBlue;
        }
        else if(c == 'R') {
            return cadetBlue;
        }
        else if(c == 'S') {
            return salmon;
        }
        else if(c == 'T') {
            return sandyBrown;
        }
        else if(c == 'U') {
            return darkGoldenrod;
        }
        else if(c == 'V') {
            return darkerGreen;
        }
        else if(c == 'W') {
            return Color.PINK.darker();
        }
        else if(c == 'Y') {
            return forestGreen;
        }
        else {
            return Color.black;
        }
    }

    public boolean requiresSequenceData() {
        return true;
    }

    /**
     * With no background, ColorSchemeEditableOptions substitutes white for this null, so none of
     * the text colors here may be white.
     */
    public Color getResidueColor(char c) {
        return null;
    }
}
