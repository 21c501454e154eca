/*
 * Two-class nucleotide scheme. Purines A and G share a pale background with black text, and
 * pyrimidines C, T and U share a dark one with white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDNAPurineVsPyrimidine extends ColorScheme {

    public ColorSchemeDNAPurineVsPyrimidine() {
        super("purineVsPyrimidine", "Purine vs Pyrimidine");
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='A' || residue=='G' || residue == '-') {
            return Color.black;
        } else {
            return Color.white;
        }
    }

    /**
     * Colours are built on each call rather than held as constants. '-' and '.' have no
     * background, and other letters get grey.
     */
    public Color getResidueColor(char residue) {
        Color pyrimidineColor = new Color(0,0,153);
        Color purineColor = new Color(255,204,255);
        if(residue=='C') return pyrimidineColor;
        if(residue=='T') return pyrimidineColor;
        if(residue=='U') return pyrimidineColor;
        if(residue=='G') return purineColor;
        if(residue=='A') return purineColor;
        if(residue=='-' || residue=='.') return null;
        return new Color(100,100,100);
    }

    @Override
    public Color getDisplayColor(char residue) {
        // The display colour uses a stronger variant for the purines only; pyrimidines and other
        // letters use the inherited display colour.
        Color purineVivid = new Color(255, 153, 255);
        if(residue == 'G') {
            return purineVivid;
        }
        if(residue == 'A') {
            return purineVivid;
        }
        return super.getDisplayColor(residue);
    }
}
