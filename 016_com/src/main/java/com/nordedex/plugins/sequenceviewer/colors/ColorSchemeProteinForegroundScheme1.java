/*
 * Colors protein residues only through their text: each listed residue letter maps to its own
 * foreground color, mostly shared fields inherited from ColorScheme, and no background is ever
 * painted. '.' is light gray, and '-', '*' and every unlisted or lowercase character fall through
 * to black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeProteinForegroundScheme1 extends ColorScheme {

    ColorSchemeProteinForegroundScheme1() {
        super("foreground1", "");
    }

    @Override
    public Color lookupForegroundColor(char base){
        if(base == '.'){
            return Color.lightGray;
        }
        else if(base == 'A'){
            // 'A' is black, the same as the fallback, so by color alone A cannot be told apart
            // from unlisted letters.
            return Color.BLACK;
        }
        else if(base == 'C'){
            return yellowForeground;
        }
        else if(base == 'D'){
            return redForeground;
        }
        else if(base == 'E'){
            return Color.MAGENTA;
        }
        else if(base == 'F'){
            return Color.DARK_GRAY;
        }
        else if(base == 'G'){
            return olive;
        }
        else if(base == 'H'){
            return brown;
        }
        else if(base == 'I'){
            return seaGreen;
        }
        else if(base == 'K'){
            return Color.BLUE;
        }
        else if(base == 'L'){
            return maroon;
        }
        else if(base == 'M'){
            return violetRed;
        }
        else if(base == 'N'){
            return Color.CYAN.darker();
        }
        else if(base == 'P'){
            return Color.ORANGE;
        }
        else if(base == 'Q'){
            return steelBlue;
        }
        else if(base == 'R'){
            return cadetBlue;
        }
        else if(base == 'S'){
            return salmon;
        }
        else if(base == 'T'){
            return sandyBrown;
        }
        else if(base == 'U'){
            return darkGolden;
        }
        else if(base == 'V'){
            return greenForeground;
        }
        else if(base == 'W'){
            return Color.PINK.darker();
        }
        else if(base == 'Y'){
            return darkGreen;
        }
        return Color.black;
    }

    @Override
    public Color lookupBackgroundColor(char base){
        return null;
    }

}
