/*
 * Nucleotide scheme labelled "Clustal". Backgrounds are A red, G orange, T and U a darkened green,
 * and C blue. Text is black on those and on gaps, light grey for '.', and white on the grey used
 * for any other letter.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDNAClustalBackground extends ColorScheme {

    final static Color orangeColor = new Color(255,165,0);
    final static Color blueColor = new Color(0,130,255);
    final static Color greenColor = Color.green.darker();
    final static Color redColor = Color.red;

    public ColorSchemeDNAClustalBackground() {
        super("clustalDna", "Clustal");
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='A' || residue=='G' || residue=='T' || residue=='U' || residue=='C' || residue == '-' ) {
            return Color.black;
        } else {
            return Color.white;
        }
    }

    @Override
    public Color getResidueColor(char residue) {
        if(residue=='A') return redColor;
        if(residue=='G') return orangeColor;
        if(residue=='T') return greenColor;
        if(residue=='U') return greenColor;
        if(residue=='C') return blueColor;
        // '-' and '.' return null, so no background is drawn; unlisted letters get a fresh grey
        // instance on each call.
        if(residue=='-' || residue=='.') return null;
        return new Color(100,100,100);
    }

}
