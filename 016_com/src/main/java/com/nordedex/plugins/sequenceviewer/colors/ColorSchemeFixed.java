/*
 * Colors every character's text with the one color given at construction, except '.', which is
 * drawn light gray; no background is painted, and the scheme is excluded from graph colors.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class ColorSchemeFixed extends ColorScheme{

    private Color color;

    public ColorSchemeFixed(Color color, String name) {
        super(name, "");
        this.color = color;
    }

    @Override
    public Color lookupForegroundColor(char c){
        if(c == '.'){
            return Color.lightGray;
        }
        return color;
    }

    @Override
    public Color lookupBackgroundColor(char c){
        return null;
    }

    @Override
    public boolean useForGraphColors() {
        return false;
    }
}
