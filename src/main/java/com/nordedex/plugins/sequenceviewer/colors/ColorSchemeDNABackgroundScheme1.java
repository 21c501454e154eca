/*
 * Fixed nucleotide palette with an empty label: coloured backgrounds for A, C, G and T/U, black
 * text on those and on gaps, and light grey text for '.'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public final class ColorSchemeDNABackgroundScheme1 extends ColorScheme {

    public ColorSchemeDNABackgroundScheme1() {
        super("background1", "");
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
        if(residue=='A') return lightRed;
        if(residue=='G') return yellow;
        if(residue=='T') return green;
        if(residue=='U') return green;
        if(residue=='C') return lightBlue;
        // Gaps and '.' get no background. Any other letter gets a new Color(100,100,100) on each
        // call, paired with the white text given above.
        if(residue=='-' || residue=='.') return null;
        return new Color(100,100,100);
    }
}
