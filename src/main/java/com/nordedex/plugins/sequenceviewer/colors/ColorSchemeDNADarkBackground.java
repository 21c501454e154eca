/*
 * Package-private dark nucleotide palette: strong background colours with white text, except '-'
 * which has no background and black text, and '.' which has light grey text and no background.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNADarkBackground extends ColorScheme {

    ColorSchemeDNADarkBackground() {
        super("background2", "");
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='A' || residue=='G' || residue=='T' || residue=='U' || residue=='C' ) {
            return Color.white;
        } else if(residue == '-') {
            return Color.black;
        } else {
            return Color.white;
        }
    }

    @Override
    public Color getResidueColor(char residue) {
        if(residue=='A') return Color.green.darker();
        // G is drawn black, so its white text stays readable.
        if(residue=='G') return Color.black;
        if(residue=='T') return Color.red.darker();
        if(residue=='U') return Color.red.darker();
        if(residue=='C') return Color.blue;
        if(residue=='-' || residue=='.') return null;
        // Unlisted letters get a grey with channels of 120 rather than the 100 used by the light
        // schemes, again with white text.
        return new Color(120,120,120);
    }
}
