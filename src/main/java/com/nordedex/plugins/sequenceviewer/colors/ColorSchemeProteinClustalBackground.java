/*
 * Applies the Clustal amino-acid grouping. H, K and R are red, G, P, S and T orange, I, L, M and V
 * green, and F, W and Y blue, using the static colors of the DNA Clustal background scheme. Other
 * residues and gaps have no residue color.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Clustal scheme with a background color
 */
public class ColorSchemeProteinClustalBackground extends ColorScheme {
    public ColorSchemeProteinClustalBackground() {
        super("clustalProtein", "Clustal");
    }

    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        // White text is left to characters outside this list, which getResidueColor fills dark
        // gray.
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


    public Color getResidueColor(char c) {
        if(c == 'H' || c == 'K' || c == 'R') {
            return ColorSchemeDNAClustalBackground.redColor;
        }
        if(c == 'G' || c == 'P' || c == 'S' || c == 'T') {
            return ColorSchemeDNAClustalBackground.orangeColor;
        }
        if(c == 'I' || c == 'L' || c == 'M' || c == 'V') {
            return ColorSchemeDNAClustalBackground.greenColor;
        }
        if(c == 'F' || c == 'W' || c == 'Y') {
            return ColorSchemeDNAClustalBackground.blueColor;
        }
        // These residues and gaps return null, meaning they have no residue color.
        if(c == 'A' || c == 'C' ||  c == 'D' || c == 'N' || c == 'Q' || c == 'E' || c == 'U' || c == '-' || c == '.') {
            return null;
        }
        if(c == '*') {
            return Color.black;
        }
        return new Color(100, 100, 100);
    }

    @Override
    public Color getDisplayColor(char acid) {
        // The characters listed here are exactly those for which getResidueColor returns null, so
        // this method never returns null, which ColorSchemeEditableOptions requires of the
        // zoomed-out color.
        if (acid == 'A' ||
            acid == 'C' ||
            acid == 'D' ||
            acid == 'E' ||
            acid == 'N' ||
            acid == 'Q' ||
            acid == 'U' ||
            acid == '-' ||
            acid == '.') {
            return Color.white;
        }
        return getResidueColor(acid);
    }
}
