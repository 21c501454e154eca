/*
 * Colors amino acids by the hydrophobicity value from CursorRenderer, blending from blue toward
 * red, with a paler range when lightColors is set.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.CursorRenderer;

import java.awt.Color;

final class ColorSchemeProteinHydrophobicity extends ColorScheme {

    private boolean lightColors;

    public ColorSchemeProteinHydrophobicity(boolean lightColors) {
        super("hydrophobicity", "Hydrophobicity");
        this.lightColors = lightColors;
    }

    public Color getResidueColor(char acid) {
        // The lookup runs before the gap checks, so it happens for every character.
        Double h = CursorRenderer.getHydrophobicity(acid);

        if(acid == '-' || acid == '.') {
            return null;
        }
        else if(acid == '*') {
            return Color.black;
        }
        else if(h == null) {
            return new Color(100, 100, 100);
        }
        else {
            double hydrophobicity = h;
            if(lightColors) {
                // Light range: a hydrophobicity of 0.5 gives p = 60 and the color (195, 135, 195);
                // a value that pushes a component outside 0..255 makes the Color constructor
                // throw.
                int p = (int)(hydrophobicity * 120);
                return new Color(135+p, 135, 255-p);
            }
            else {
                // Full range: 0 gives pure blue and 1 gives pure red.
                int p = (int)(hydrophobicity * 255);
                return new Color(p, 0, 255-p);
            }
        }
    }

    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        if(c == '*') {
            return new Color(170, 170, 170);
        }
        if(c == '-') {
            return Color.BLACK;
        }
        return Color.WHITE;
    }
}
