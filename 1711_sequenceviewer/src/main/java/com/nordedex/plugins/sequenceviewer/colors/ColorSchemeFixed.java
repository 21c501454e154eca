/*
 * Foreground-only scheme that paints every character in one fixed color, except '.' in light gray,
 * and supplies no background colors.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeFixed extends ColorScheme {
    private Color color;

    public ColorSchemeFixed(Color color, String name) {
        super(name, "");
        this.color = color;
    }

    @Override
    public Color getForegroundColor(char c) {
        // Dots stay light gray whatever color was chosen.
        if(c == '.') {
            return Color.lightGray;
        }
        return color;
    }


    @Override
    public boolean isForegroundOnly() {
        return true;
    }

    @Override
    public Color getBackgroundColor(char c) {
        return null;
    }

    @Override
    public boolean hasBackgroundColors() {
        return false;
    }
}
