/*
 * Colours protein residues by a hydrophobicity value looked up per residue, on one of two linear
 * scales chosen at construction, with white text on ordinary residues.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.ProteinProperties;

import java.awt.Color;

final class HydrophobicityColorScheme extends ColorScheme {
    
    private boolean alternateScale;

    public HydrophobicityColorScheme(boolean alternateScale) {
        this.alternateScale = alternateScale;
    }

    @Override
    public Color getBackgroundColor(final char name) {
        Double hydrophobicity = ProteinProperties.getHydrophobicity(name);
        // Gaps and dots get no background, stop codons black, and residues with no known value
        // mid-grey.
        if (name == '-' || name == '.') {
            return null;
        }
        if (name == '*') {
            return Color.black;
        }
        if (hydrophobicity == null) {
            return new Color(100, 100, 100);
        }

        // The default scale maps 0.5 to red 127 and blue 128. The alternate scale turns 0.5 into a
        // shift of 60, giving (195, 135, 195). Color rejects channels outside 0 to 255, so values
        // must keep every channel in that range, which for the default scale means 0 to 1.
        double value = hydrophobicity;
        if(alternateScale) {
            int shift = (int)(value * 120.0D);
            int r = 135 + shift;
            int g = 135;
            int b = 255 - shift;
            return new Color(r, g, b);
        } else {
            int r = (int)(value * 255D);
            int g = 0;
            int b = 255 - r;
            return new Color(r, g, b);
        }
    }

    @Override
    public Color getForegroundColor(final char name) {
        if (name == '.') {
            return Color.lightGray;
        }
        if (name == '*') {
            return new Color(170, 170, 170);
        }
        if (name == '-') {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    @Override
    public String getDescription() {
        return "Hydrophobicity";
    }

    @Override
    public String getFamilyName() {
        return getDescription();
    }

}
