/*
 * Sorts protein residues into four sets and paints the set as the background: C/N/Q/S/T/U/Y green,
 * D/E red, H/K/R blue and the nine listed remaining letters yellow, all with white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public final class ColorSchemeProteinPolarity extends ColorScheme{

    /**
     * The four fields copy inherited foreground colors once, at construction, and
     * lookupBackgroundColor uses only these colors for the groups.
     */
    private Color green = greenForeground;
    private Color red = redForeground;
    private Color blue = blueForeground;
    private Color yellow = yellowForeground;
    
    public ColorSchemeProteinPolarity(){
        super("polarity", "Polarity");
    }

    @Override
    public Color lookupBackgroundColor(char base){
        if (base == 'C' || base == 'N' || base == 'Q' || base == 'S' || base == 'T' || base == 'U' || base == 'Y'){
            return green;
        }
        else if(base == 'D' || base == 'E'){
            return red;
        }
        else if(base == 'H' || base == 'K' || base == 'R'){
            return blue;
        }
        else if (base == 'A' || base == 'F' || base == 'G' || base == 'I' || base == 'L' || base == 'M' || base == 'P' || base == 'V' || base == 'W'){
            return yellow;
        }
        else if(base == '-' || base == '.'){
            return null;
        }
        else if(base == '*'){
            return Color.black;
        }
        return new Color(100, 100, 100);
    }

    @Override
    public Color lookupForegroundColor(char base){
        if(base == '.'){
            return Color.lightGray;
        }
        else if(base == '*'){
            return new Color(170, 170, 170);
        }
        if(base == '-'){
            return Color.black;
        }
        return Color.white;
    }
    
}
