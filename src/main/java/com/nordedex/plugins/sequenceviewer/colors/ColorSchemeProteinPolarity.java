/*
 * Colors protein residues by polarity class. Nonpolar, polar, acidic and basic letters each get
 * their own background, '-' and '.' get none, '*' gets black and any other character gets
 * mid-gray. Text is white except on '.', '*' and '-'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public final class ColorSchemeProteinPolarity extends ColorScheme {
    /**
     * These four colors are inherited from ColorScheme.
     */
    private Color polarColor = darkerGreen;
    private Color acidicColor = darkerRed;
    private Color basicColor = darkerBlue;
    private Color nonpolarColor = darkerYellow;


    public ColorSchemeProteinPolarity() {
        super("polarity", "Polarity");
    }


    @Override
    public Color getResidueColor(char base) {

        switch (base) {
            case 'A':
            case 'F':
            case 'G':
            case 'I':
            case 'L':
            case 'M':
            case 'P':
            case 'V':
            case 'W':
                return nonpolarColor;

            case 'C':
            case 'N':
            case 'Q':
            case 'S':
            case 'T':
            case 'Y':
            case 'U':
                return polarColor;

            case 'D':
            case 'E':
                return acidicColor;

            case 'H':
            case 'K':
            case 'R':
                return basicColor;

            //nothing for gaps
            case '-':
            case '.':
                return null;

            case '*':
                return Color.black;

            // Also reached by lowercase letters, since the cases above match only uppercase.
            default:
                return new Color(100, 100 ,100);
        }
    }

    @Override
    public Color getTextColor(char base) {
        // Dark text is used only on gaps, which have no background, while '*' gets a lighter gray
        // than its black background.
        if(base == '.') return Color.lightGray;
        else if(base == '*') return new Color(170, 170, 170);
		else if(base == '-') return Color.black;

		else return Color.white;
	}

}
