/*
 * Paints each protein residue letter on its own background color and draws the letter in black on
 * top. '*' gets a black background with gray text, '-' and '.' get no background, and any other
 * character falls back to white text on dark gray (100,100,100). Most background colors come from
 * shared fields inherited from ColorScheme, some lightened with Color.brighter.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeProteinBackgroundScheme1 extends ColorScheme {

    ColorSchemeProteinBackgroundScheme1(){
        super("background1", "");
    }

    @Override
    public Color lookupForegroundColor(char base){
        if(base == '.'){
            return Color.lightGray;
        }
        else if(base == 'A' || base == 'C' || base == 'D' || base == 'E' || base == 'F' || base == 'G'
                || base == 'H' || base == 'I' || base == 'K' || base == 'L' || base == 'M' || base == 'N'
                || base == 'P' || base == 'Q' || base == 'R' || base == 'S' || base == 'T' || base == 'U'
                || base == 'V' || base == 'W' || base == 'Y' || base == '-'){
            return Color.black;
        }
        else if(base == '*'){
            return new Color(170, 170, 170);
        }
        return Color.white;
    }

    @Override
    public Color lookupBackgroundColor(char base){
        if(base == 'A'){
            return Color.LIGHT_GRAY;
        }
        else if(base == 'C'){
            return yellowBackground;
        }
        else if(base == 'D'){
            return redBackground;
        }
        else if(base == 'E'){
            return Color.MAGENTA.brighter().brighter();
        }
        else if(base == 'F'){
            return khaki;
        }
        else if(base == 'G'){
            return olive.brighter();
        }
        else if(base == 'H'){
            return brown.brighter().brighter();
        }
        else if(base == 'I'){
            return seaGreen.brighter();
        }
        else if(base == 'K'){
            return skyBlue;
        }
        else if(base == 'L'){
            return maroon.brighter();
        }
        else if(base == 'M'){
            return violetRed.brighter().brighter();
        }
        else if(base == 'N'){
            return Color.CYAN;
        }
        else if(base == 'P'){
            return Color.ORANGE.brighter();
        }
        else if(base == 'Q'){
            return steelBlue.brighter();
        }
        else if(base == 'R'){
            return cadetBlue.brighter();
        }
        else if(base == 'S'){
            return salmon.brighter();
        }
        else if(base == 'T'){
            return sandyBrown.brighter();
        }
        else if(base == 'U'){
            return darkGolden.brighter();
        }
        else if(base == 'V'){
            return greenBackground;
        }
        else if(base == 'W'){
            return Color.PINK;
        }
        else if(base == 'Y'){
            return greenYellow;
        }
        else if(base == '*'){
            return Color.black;
        }
        else if(base == '-' || base == '.'){
            return null;
        }
        return new Color(100, 100, 100);
    }

}
