/*
 * Protein scheme that shades each residue's background by its HydrophobicityScale score, where a
 * score of 0 gives blue and 1 gives red, and draws residues in white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.HydrophobicityScale;

import java.awt.Color;

final class ColorSchemeProteinHydrophobicity extends ColorScheme {
    private boolean lightColors;

    public ColorSchemeProteinHydrophobicity(boolean lightColors) {
        super("hydrophobicity", "Hydrophobicity");
        this.lightColors = lightColors;
    }

    @Override
    public Color getBackgroundColor(char c) {
        final Double score = HydrophobicityScale.getValue(c);

        if(c == '-' || c == '.' ) {
            return null;
        }

        if(c == '*') {
            return Color.black;
        }
        if(score == null) {
            return new Color(100, 100, 100);
        }

        double scaledScore = score;
        if(lightColors) {
            // Light mode keeps green at 135 and moves red and blue in opposite directions; a score
            // of 0.5 gives (195,135,195).
            int red = 135 + (int)(scaledScore * 120);
            return new Color(red, 135, 255-(red - 135));
        }
        // Full-strength variant: a score of 0.5 gives (127,0,128). Scores outside 0..1 would make
        // the Color constructor throw.
        int red = (int)(scaledScore * 255);
        return new Color(red, 0, 255-red);
    }

    @Override
    public Color getForegroundColor(char c) {
    	if(c == '.') {
            return Color.lightGray;
        }
        if(c == '*') {
            return new Color(170,170,170);
        }
        if(c == '-') {
            return super.defaultForegroundColor;
        }
        return Color.WHITE;
    }
}
