/*
 * Colors letters instead of backgrounds. getResidueColor is always null, and the text carries
 * per-nucleotide colours matching the dark background palette's residue colours.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeDNADarkForeground extends ColorScheme {
    public ColorSchemeDNADarkForeground() {
        super("sequencherForeground", "");
    }

    @Override
    public Color getResidueColor(char residue) {
        return null;
    }

    @Override
    public boolean requiresSequenceData() {
        // Always true, consistent with every residue background in this scheme being null.
        return true;
    }

    @Override
    public Color getTextColor(char residue) {
        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue=='A') return Color.green.darker();
        if(residue=='G') return Color.black;
        if(residue=='T') return Color.red.darker();
        if(residue=='U') return Color.red.darker();
        if(residue=='C') return Color.blue;
        if(residue=='-') return Color.black;
        return new Color(120,120,120);
    }
}
