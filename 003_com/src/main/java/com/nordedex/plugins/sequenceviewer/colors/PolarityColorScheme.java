/*
 * Amino-acid scheme that picks one of four group background colors by residue letter, with '*' on
 * black, '-' and '.' with a null background, and any other character on grey. The four group
 * colors are set in the constructor from darker color constants inherited from ColorScheme.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

public final class PolarityColorScheme  extends ColorScheme{
    private Color basicColor;
    private Color acidicColor;
    private Color polarColor;
    private Color hydrophobicColor;

    public PolarityColorScheme() {
        basicColor = greenDarker;
        acidicColor = redDarker;
        polarColor = blueDarker;
        hydrophobicColor = yellowDarker;
    }

    /**
     * Matches uppercase letters only, so lowercase residues fall to the grey default. For example,
     * 'D' maps to acidicColor, 'H' to polarColor and 'k' to grey.
     */
    public Color getBackgroundColor(char a) {
        switch (a) {
            case 'A':
            case 'F':
            case 'G':
            case 'I':
            case 'L':
            case 'M':
            case 'P':
            case 'V':
            case 'W':
                return hydrophobicColor;

            case 'C':
            case 'N':
            case 'Q':
            case 'S':
            case 'T':
            case 'Y':
            case 'U':
                return basicColor;

            case 'D':
            case 'E':
                return acidicColor;

            case 'H':
            case 'K':
            case 'R':
                return polarColor;

            case '*':
                return Color.black;

            case '-':
            case '.':
                return null;
            default:
                return new Color(100, 100, 100);
        }
    }

   /**
    * Every residue gets white text over its fill. '*' gets mid-grey text over its black fill, '.'
    * gets light grey and '-' gets black.
    */
   public Color getForegroundColor(char b) {
       if(b == '.') return Color.lightGray;
       if(b == '*') return new Color(170, 170, 170);
       if(b == '-') return Color.black;
       return Color.white;
   }

    @Override
    public String getDescription() {
        return "Polarity";
    }

    @Override
    public String getFamilyName() {
        return getDescription();
    }
}
