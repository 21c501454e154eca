/*
 * Draws amino-acid letters in the RasMol table's colours as text only. isForegroundOnly returns
 * true and getBackgroundColor always returns null, so no cell is filled.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;

class ColorSchemeProteinRasmolForeground extends ColorScheme {

    ColorSchemeProteinRasmolForeground() {
        super("rasMolForeground", "RasMol");
    }

    @Override
    public Color getForegroundColor(char base) {
        // Tested before the switch so '.' gets light gray instead of the default text colour.
        if (base == '.') return Color.lightGray;
        // On a dark theme, Y and F get a lighter blue than (50, 50, 170). The theme is checked on
        // every call, so a theme change shows at the next paint.
        Color polarColor = GuiUtilities.isDarkThemedUI() ? new Color(80, 150, 250) : new Color(50, 50, 170);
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
                return polarColor;
            case 'F':
                return polarColor;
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

            // Gaps, '*', 'U' and unknown letters all use the default text colour.
            default:
                return defaultTextColor;
        }
    }

    @Override
    public boolean isForegroundOnly() {
        return true;
    }

    @Override
    public Color getBackgroundColor(char base) {
        return null;
    }
}
