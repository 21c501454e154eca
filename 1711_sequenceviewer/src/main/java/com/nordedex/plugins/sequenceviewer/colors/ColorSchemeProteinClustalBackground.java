/*
 * Clustal-style protein scheme that colors residues by group, reusing group colors declared in
 * ColorSchemeDNAClustalBackground: basic H, K, R; small G, P, S, T; hydrophobic I, L, M, V;
 * aromatic F, W, Y. Residues outside these groups and gaps get no background, '*' is black and
 * unknown characters are dark gray.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public class ColorSchemeProteinClustalBackground extends ColorScheme {

    public ColorSchemeProteinClustalBackground() {
        super("clustalProtein", "Clustal");
    }

    @Override
    public Color getBackgroundColor(char character) {
    	switch (character) {
            case 'H':
            case 'K':
            case 'R':
                return ColorSchemeDNAClustalBackground.basicResidueColor;
            case 'G':
            case 'P':
            case 'S':
            case 'T':
                return ColorSchemeDNAClustalBackground.smallResidueColor;
            case 'I':
            case 'L':
            case 'M':
            case 'V':
                return ColorSchemeDNAClustalBackground.hydrophobicResidueColor;
            case 'F':
            case 'W':
            case 'Y':
                return ColorSchemeDNAClustalBackground.aromaticResidueColor;
            case 'A':
            case 'N':
            case 'Q':
            case 'C':
            case 'D':
            case 'E':
            case 'U':
            case '.':
            case '-':
                // These have no background, so their text uses the default foreground below.
                return null;
            case '*':
                return Color.black;
        }
        return new Color(100, 100, 100);
    }

    @Override
    public Color getForegroundColor(char c) {
    	if(c == '.') {
            return Color.lightGray;
        }
        switch (c) {
        case 'A':
        case 'C':
        case 'D':
        case 'E':
        case 'N':
        case 'Q':
        case 'U':
        case '-':
            // Ungrouped residues and gaps share the inherited default foreground, while grouped
            // residues are drawn in black over their group color.
            return super.defaultForegroundColor;

        case 'F':
        case 'G':
        case 'H':
        case 'I':
        case 'K':
        case 'L':
        case 'M':
        case 'P':
        case 'R':
        case 'S':
        case 'T':
        case 'V':
        case 'W':
        case 'Y':
                return Color.black;

        case '*':
            return new Color(170,170,170);

        default:
            // White text for characters that fall back to the dark-gray background.
            return Color.white;
    }
    }

    @Override
    public Color getZoomedOutColor(char c) {
    	// When zoomed out, ungrouped residues and gaps become white instead of null, and every
    	// other character reuses its background color. For example, 'K' gives the basic-residue
    	// color and '*' gives black.
    	switch(c) {
    		case '-':
            case '.':
            case 'A':
            case 'N':
            case 'Q':
            case 'C':
            case 'U':
            case 'D':
            case 'E':
                return Color.white;
            default:
                return getBackgroundColor(c);
        }
    }
}
