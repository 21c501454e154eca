package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * A color scheme that colors every character (other than '.') with one color chosen by the caller of the constructor.
 */
final class UniformColorScheme extends ColorScheme{

    private Color fillColor;
    private String schemeName;

    public UniformColorScheme(Color color, String schemeName){
        this.fillColor = color;
        this.schemeName = schemeName;
    }

    /**
     * Only '.' is special-cased to light grey; every other character, including '-', uses the
     * constructor's color.
     */
    @Override
    public Color getForegroundColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        return fillColor;
    }

    @Override
    public Color getBackgroundColor(char c) {
        // No background for any character, so the viewer's default background shows through.
        return null;
    }

    @Override
    public String getDescription() {
        return schemeName;
    }

    @Override
    public boolean isSequenceIndependent() {
        // Reports false even though the coloring ignores residue identity.
        return false;
    }
}
