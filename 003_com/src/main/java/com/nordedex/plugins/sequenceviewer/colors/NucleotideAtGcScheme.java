/*
 * Colours nucleotides in two groups, with A, T and U on dark red and G and C on pale yellow, and
 * picks text colours to suit each group.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class NucleotideAtGcScheme extends ColorScheme {

    @Override
    public Color getForegroundColor(final char character) {
        if (character == '.') {
            return Color.lightGray;
        }
        // G, C and gaps get black text, while A, T, U and any other letter get white.
        if (character == 'C' || character == 'G' || character == '-') {
            return Color.black;
        }
        return Color.white;
    }

    /**
     * Both colours are built on each call. Gaps and dots get no background, and any other letter
     * gets mid-grey.
     */
    @Override
    public Color getBackgroundColor(final char character) {
        Color at = new Color(145, 0, 0);
        Color gc = new Color(250, 235, 146);

        if (character == 'A') {
            return at;
        }
        if (character == 'T') {
            return at;
        }
        if (character == 'U') {
            return at;
        }
        if (character == 'G') {
            return gc;
        }
        if (character == 'C') {
            return gc;
        }
        if (character == '-' || character == '.') {
            return null;
        }
        return new Color(100, 100, 100);
    }

    /**
     * G and C get their own zoomed-out colour; every other character uses the inherited default.
     */
    @Override
    public Color getDisplayColor(char character) {
        Color atFaded = new Color(231, 189, 00);
        if (character == 'G') {
            return atFaded;
        }
        if (character == 'C') {
            return atFaded;
        }
        return super.getDisplayColor(character);
    }

    @Override
    public String getDescription() {
        return "AT vs CG";
    }

    @Override
    public String getFamilyName() {
        return "GC vs AT";
    }
}
