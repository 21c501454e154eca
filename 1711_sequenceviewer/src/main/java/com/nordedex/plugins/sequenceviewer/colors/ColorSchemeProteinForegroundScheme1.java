/*
 * Foreground-only protein scheme that gives each amino-acid letter its own text color and never
 * supplies a background. Several letters use UI.ThemeInvertedColor pairs, so their color depends
 * on the UI theme. Other letters reuse residue colors inherited from ColorScheme.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;

final class ColorSchemeProteinForegroundScheme1 extends ColorScheme {

    ColorSchemeProteinForegroundScheme1() {
        super("foreground1", "");
    }

    @Override
    public Color getForegroundColor(char c) {
        // The dot is handled before the switch and is always light gray.
        if(c == '.') {
            return Color.lightGray;
        }
        switch(c) {
            case 'A':
                // Alanine uses the inherited default foreground, as do gaps and any unlisted
                // character, including lowercase letters.
                return super.defaultForegroundColor;
            case 'C':
                return cysteineForeground;
            case 'D':
                return aspartateForeground;
            case 'E':
                return Color.MAGENTA;
            case 'F':
                return UI.ThemeInvertedColor.THEMED_DARK_GRAY;
            case 'G':
                return glycineColor;
            case 'H':
                // Each of these builds a new themed color from two colors on every call.
                return new UI.ThemeInvertedColor(histidineColor, histidineColor.brighter());
            case 'I':
                return isoleucineColor;
            case 'K':
                return new UI.ThemeInvertedColor(Color.blue, new Color(20,90,200));
            case 'L':
                return leucineColor;
            case 'M':
                return methionineColor;
            case 'N':
                return new UI.ThemeInvertedColor(Color.CYAN.darker(), Color.CYAN);
            case 'P':
                return Color.ORANGE;
            case 'Q':
                return glutamineColor;
            case 'R':
                return arginineColor;
            case 'S':
                return serineColor;
            case 'T':
                return threonineColor;
            case 'U':
                return selenocysteineColor;
            case 'V':
                return valineForeground;
            case 'W':
                return new UI.ThemeInvertedColor(Color.PINK.darker(), Color.PINK);
            case 'Y':
                return tyrosineForeground;
        }
        return super.defaultForegroundColor;
    }

    /**
     * Marks the scheme as text-only, which matches the null background below.
     */
    @Override
    public boolean isForegroundOnly() {
        return true;
    }

    @Override
    public Color getBackgroundColor(char c) {
        return null;
    }
}
