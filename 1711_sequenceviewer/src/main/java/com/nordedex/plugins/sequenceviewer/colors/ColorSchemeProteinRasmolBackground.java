/*
 * Colours amino acids with a fixed RGB table as filled cell backgrounds, with black text on every
 * listed residue. Letters that share a colour come in groups (C/M, N/Q, S/T, D/E, Y/F, L/I/V,
 * K/R), and A, H, W, G and P each have their own. ColorSchemeProteinRasmolForeground repeats the
 * same table as text colours, with a theme-aware colour for Y and F, so a change to one table
 * should be made in both.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

class ColorSchemeProteinRasmolBackground extends ColorScheme {

    ColorSchemeProteinRasmolBackground() {
        super("rasMolBackground", "RasMol");
    }

    @Override
    public Color getForegroundColor(char base) {
        // Tested before the switch because '.' has no case there and would otherwise reach the
        // white default at the end.
        if (base == '.') return Color.lightGray;
        switch (base) {
            case 'C':
            case 'M':
                return Color.black;
            case 'N':
            case 'Q':
                return Color.black;
            case 'S':
            case 'T':
                return Color.black;
            case 'D':
            case 'E':
                return Color.black;
            case 'Y':
            case 'F':
                return Color.black;
            case 'A':
            case 'L':
            case 'I':
            case 'V':
                return Color.black;
            case 'H':
            case 'W':
            case 'G':
                return Color.black;
            case 'K':
            case 'R':
                return Color.black;
            case 'P':
                return Color.black;
            // U gets black text but has no case in getBackgroundColor, so it sits on the default
            // gray fill.
            case 'U':
                return Color.black;
        }
        // Reached only by characters without a case above: '-' takes the default text colour, '*'
        // light gray over its black fill, and any other character white over the gray default
        // background.
        if (base == '-') return defaultTextColor;
        if (base == '*') return new Color(170, 170, 170);
        return Color.white;
    }

    @Override
    public Color getBackgroundColor(char base) {
        switch (base) {
            case 'C':
                return new Color(230, 230, 0);
            case 'M':
                return new Color(230, 230, 0);
            case 'N':
                return new Color(0, 220, 220);
            case 'Q':
                return new Color(0, 220, 220);
            case 'S':
                return new Color(250, 150, 0);
            case 'T':
                return new Color(250, 150, 0);
            case 'D':
                return new Color(230, 10, 10);
            case 'E':
                return new Color(230, 10, 10);
            case 'Y':
                return new Color(50, 50, 170);
            case 'F':
                return new Color(50, 50, 170);
            case 'A':
                return new Color(200, 200, 200);
            case 'L':
                return new Color(15, 130, 15);
            case 'I':
                return new Color(15, 130, 15);
            case 'V':
                return new Color(15, 130, 15);
            case 'H':
                return new Color(130, 130, 210);
            case 'W':
                return new Color(180, 90, 180);
            case 'G':
                return new Color(235, 235, 235);
            case 'K':
                return new Color(20, 90, 255);
            case 'R':
                return new Color(20, 90, 255);
            case 'P':
                return new Color(220, 150, 130);

            case '*':
                return Color.black;
            // Both gap marks return null, so their cells are left unfilled.
            case '.':
                return null;
            case '-':
                return null;

            default:
                return new Color(100, 100, 100);
        }
    }
}
