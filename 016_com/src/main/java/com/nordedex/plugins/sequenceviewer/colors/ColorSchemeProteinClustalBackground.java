/*
 * Colors protein residues by group: H/K/R, G/P/S/T, I/L/M/V and F/W/Y get the red, orange, green
 * and blue constants from ColorSchemeDNAClustalBackground, while the other listed residues, '-'
 * and '.' get no background. Text is black for residue letters and '-', light gray for '.', gray
 * for '*' and white for anything else.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeProteinClustalBackground extends ColorScheme {

    public ColorSchemeProteinClustalBackground() {
        super("clustalProtein", "Clustal");
    }

    @Override
    public Color lookupForegroundColor(char base) {
        if (base == '.') {
            return Color.lightGray;
        } else if (base == 'A' || base == 'C' || base == 'D' || base == 'E' || base == 'F' || base == 'G'
                || base == 'H' || base == 'I' || base == 'K' || base == 'L' || base == 'M' || base == 'N'
                || base == 'P' || base == 'Q' || base == 'R' || base == 'S' || base == 'T' || base == 'U'
                || base == 'V' || base == 'W' || base == 'Y' || base == '-') {
            return Color.black;
        } else if (base == '*') {
            return new Color(170, 170, 170);
        }
        return Color.white;
    }

    @Override
    public Color lookupBackgroundColor(char base) {
        if (base == 'H' || base == 'K' || base == 'R') {
            return ColorSchemeDNAClustalBackground.CLUSTAL_RED;
        } else if (base == 'G' || base == 'P' || base == 'S' || base == 'T') {
            return ColorSchemeDNAClustalBackground.CLUSTAL_ORANGE;
        } else if (base == 'I' || base == 'L' || base == 'M' || base == 'V') {
            return ColorSchemeDNAClustalBackground.CLUSTAL_GREEN;
        } else if (base == 'F' || base == 'W' || base == 'Y') {
            return ColorSchemeDNAClustalBackground.CLUSTAL_BLUE;
        } else if (base == 'A' || base == 'C' || base == 'D' || base == 'E' || base == 'N' || base == 'Q'
                || base == 'U' || base == '-' || base == '.') {
            return null;
        } else if (base == '*') {
            return Color.black;
        }
        return new Color(100, 100, 100);
    }


    @Override
    public Color lookupZoomedOutColor(char c){
         if (c == 'A' || c == 'C' || c == 'D' || c == 'E' || c == 'N' || c == 'Q'
                || c == 'U' || c == '-' || c == '.')
             return Color.white;
         return lookupBackgroundColor(c);
    }
}
