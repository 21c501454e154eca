/*
 * Colours amino-acid cells by polarity group: polar, acidic, basic and hydrophobic letters each
 * share one background field. The gap marks '-' and '.' get no fill, the stop '*' gets black, and
 * any other letter gets a mid gray. Text is white except on gaps and stops, so it stays readable
 * on the filled colours.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public final class ColorSchemeProteinPolarity extends ColorScheme {

    /**
     * The four group colours start from the inherited defaults, and nothing in this class
     * reassigns them.
     */
    private Color polarColor = defaultPolarColor;
    private Color acidicColor = defaultAcidicColor;
    private Color basicColor = defaultBasicColor;
    private Color hydrophobicColor = defaultHydrophobicColor;

    public ColorSchemeProteinPolarity() {
        super("polarity", "Polarity");
    }

    @Override
    public Color getBackgroundColor(char base) {
        switch (base) {
            case 'N':
            case 'Q':
            case 'S':
            case 'T':
            case 'C':
            case 'Y':
            case 'U':
                return polarColor;

            case 'D':       // Acidic
            case 'E':
                return acidicColor;

            case 'R':       // Basic
            case 'K':
            case 'H':
                return basicColor;

            case 'A':       // Hydrophobic
            case 'G':
            case 'I':
            case 'L':
            case 'M':
            case 'F':
            case 'W':
            case 'P':
            case 'V':
                return hydrophobicColor;

            case '-':
            case '.':
                // Null means no fill, so the renderer leaves gap cells unfilled.
                return null;

            case '*':
                return Color.black;
            // default is a gray colour to show unspecified amino acids
            default:
                return new Color(100, 100, 100);
        }
    }

    @Override
    public Color getForegroundColor(char base) {
        if (base == '.') return Color.lightGray;
        if (base == '*') return new Color(170, 170, 170);
        if (base == '-') return defaultTextColor;
        return Color.white;
    }
}
