/*
 * Nucleotide scheme that splits bases into two classes. C, T and U get a dark blue fill with white
 * text, and A and G get a light pink fill with black text; a darker pink is used as their display
 * color.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class PurinePyrimidineColorScheme extends ColorScheme{

    public Color getForegroundColor(char b) {
        if(b == '.') return Color.lightGray;
        switch (b) {
            case 'A':
            case 'G':
            case '-':
                return Color.black;
            default:
                return Color.white;
        }
    }

    public Color getBackgroundColor(char b) {
        // Both colors are created anew on each call. '-' and '.' return null, and any other
        // character, lowercase included, returns mid-grey.
        Color darkBlue = new Color(0, 0, 153);
        Color lightPink = new Color(255, 204, 255);
        if(b == 'C') { return darkBlue;
        } else if(b == 'T') { return darkBlue;
        } else if(b == 'U') { return darkBlue;
        } else if(b == 'G') { return lightPink;
        } else if(b == 'A') { return lightPink;
        } else if (b == '-' || b == '.') { return null;
        } else return new Color(100, 100, 100);
    }

    /**
     * Only A and G get their own display color, a pink darker than their background; every other
     * character uses the inherited display color.
     */
    public Color getDisplayColor(char b) {
        Color darkerPink =  new Color(255, 153, 255);
        if(b == 'G') {
            return darkerPink;
        }
        else if(b == 'A') {
            return darkerPink;
        }
        else {
            return super.getDisplayColor(b);
        }
    }

    @Override
    public String getDescription() {
        return "Purine vs Pyrimidine";
    }

    @Override
    public String getFamilyName() {
        return "Purine vs Pyrimidine";
    }
}
