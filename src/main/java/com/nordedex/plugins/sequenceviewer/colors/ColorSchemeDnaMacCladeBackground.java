/*
 * Nucleotide scheme labelled "MacClade". Backgrounds are A red, G yellow, T and U blue, and C
 * green, all with black text. Gaps have black text and no background, '.' has light grey text, and
 * any other letter has white text on grey.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDnaMacCladeBackground extends ColorScheme {

    final static Color redColor = new Color(222, 8, 0);
    final static Color greenColor = new Color(16, 255, 99);
    final static Color yellowColor = Color.yellow;
    final static Color blueColor = new Color(0, 173, 239);

    public ColorSchemeDnaMacCladeBackground() {
        super("macCladeDna", "MacClade");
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
        if(residue=='G') return yellowColor;
        if(residue=='T') return blueColor;
        if(residue=='U') return blueColor;
        if(residue=='C') return greenColor;
        // Unlisted letters get a new grey Color(100,100,100) on each call; '-' and '.' leave the
        // background empty.
        if(residue=='-' || residue=='.') return null;
        return new Color(100,100,100);
    }

}
