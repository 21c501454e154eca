/*
 * Paints the text of every character in one fixed color, except '.', which is light gray, and
 * supplies no residue background.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * This color scheme is always the same solid color
 */
final class ColorSchemeFixed extends ColorScheme {
    private Color fixedColor;

    public ColorSchemeFixed(Color color, String name) {
        // The name argument is passed as the first super argument, and the second is empty.
        super(name, "");
        this.fixedColor = color;
    }

    public Color getTextColor(char c) {
        if(c == '.') {
            return Color.lightGray;
        }
        return fixedColor;
    }

    public Color getResidueColor(char c) {
        return null;
    }

    public boolean requiresSequenceData() {
        return true;
    }

    @Override
    public boolean isPerSequence() {
        return false;
    }
}
