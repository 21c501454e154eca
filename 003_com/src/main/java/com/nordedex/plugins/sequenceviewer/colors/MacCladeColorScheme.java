/*
 * Fixed nucleotide scheme that gives A, C, G and T their own background colors, with U sharing T's
 * color. Those bases and '-' get black text, while any other character gets white text over a
 * mid-grey fill.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class MacCladeColorScheme extends ColorScheme {

    static final Color colorA = new Color(222, 8, 0);
    static final Color colorC = new Color(16, 255, 99);
    static final Color colorG = Color.yellow;
    static final Color colorT = new Color(0, 173, 239);


    public Color getForegroundColor(char b) {
        // '.' is handled before the switch and gets light grey text; like '-', it has a null
        // background.
        if(b == '.') return Color.lightGray;
        switch (b) {
            case 'A':
            case 'T':
            case 'U':
            case 'C':
            case 'G':
            case '-':
                return Color.black;
            default:
                return Color.white;
        }
    }

   
    /**
     * Only uppercase letters match, so a lowercase base falls to the grey default. Both gap
     * characters return null instead of a color.
     */
    public Color getBackgroundColor(char b) {
        if(b == 'A') { return colorA;
        } else if(b == 'G') { return colorG;
        } else if(b == 'T') { return colorT;
        } else if(b == 'U') { return colorT;
        } else if(b == 'C') { return colorC;
        } else if (b == '-' || b == '.') { return null;
        } else return new Color(100, 100, 100);
    }

    @Override
    public String getDescription() {
        return "MacClade DNA";
    }

    @Override
    public String getFamilyName() {
        return "MacClade";
    }
}
