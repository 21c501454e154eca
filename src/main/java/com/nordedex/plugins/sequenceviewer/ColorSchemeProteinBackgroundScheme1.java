/*
 * Protein scheme with one background color per amino-acid letter, many of them lightened from the
 * shared palette, under black text.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeProteinBackgroundScheme1 extends ColorScheme {

    @Override
    public Color foregroundColor(char ch) {
        if (ch == '.') {
            return Color.lightGray;
        } else {
            return Color.BLACK;
        }
    }

    @Override
    public Color backgroundColor(char ch) {
        // brighter() divides each component by 0.7 and caps it at 255, so oliveDrab (107,142,35)
        // becomes (152,202,50).
        if(ch == 'A') return Color.LIGHT_GRAY;
        else if(ch == 'C') return yellow;
        else if(ch == 'D') return lightRed;
        else if(ch == 'E') return Color.MAGENTA.brighter().brighter();
        else if(ch == 'F') return khaki;
        else if(ch == 'G') return oliveDrab.brighter();
        else if(ch == 'H') return brown.brighter().brighter();
        else if(ch == 'I') return seaGreen.brighter();

        else if(ch == 'K') return skyBlue;
        else if(ch == 'L') return maroon.brighter();
        else if(ch == 'M') return violetRed.brighter().brighter();
        else if(ch == 'N') return Color.CYAN;
        else if(ch == 'P') return Color.ORANGE.brighter();

        else if(ch == 'Q') return steelBlue.brighter();
        else if(ch == 'R') return cadetBlue.brighter();
        else if(ch == 'S') return salmon.brighter();
        else if(ch == 'T') return sandyBrown.brighter();
        else if(ch == 'U') return goldenrod.brighter();


        else if(ch == 'V') return green;
        else if(ch == 'W') return Color.PINK;
        else if(ch == 'Y') return greenYellow;

        // Letters without an entry, such as B, J, O, X and Z, along with gaps, get no background.
        return null;
    }

    @Override
    public String getSchemeName() {
        return "Background 1";
    }
}
