/*
 * Two-class nucleotide scheme. G and C share a pale background with black text, A, T and U share a
 * dark one with white text, and gaps get black text on no background.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeDNA_CGvsAT extends ColorScheme {

    ColorSchemeDNA_CGvsAT() {
        super("gcVsAt", "GC vs AT");
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='C' || residue=='G' || residue == '-') {
            return Color.black;
        } else {
            return Color.white;
        }
    }

    /**
     * Same layout as the purine/pyrimidine scheme but grouped by GC versus AT; unlisted letters
     * get grey.
     */
    public Color getResidueColor(char residue) {
        Color atColor = new Color(145,0,0);
        Color cgColor = new Color(250,235,146);
        if(residue=='A') return atColor;
        if(residue=='T') return atColor;
        if(residue=='U') return atColor;
        if(residue=='G') return cgColor;
        if(residue=='C') return cgColor;
        if(residue=='-' || residue=='.') return null;

        return new Color(100,100,100);
    }

    @Override
    public Color getDisplayColor(char residue) {
        // Only G and C get a separate, more vivid display colour; A, T, U and other letters fall
        // through to the inherited one.
        Color cgVivid = new Color(231, 189, 0);
        if(residue == 'G') {
            return cgVivid;
        }
        if(residue == 'C') {
            return cgVivid;
        }
        return super.getDisplayColor(residue);
    }
}
