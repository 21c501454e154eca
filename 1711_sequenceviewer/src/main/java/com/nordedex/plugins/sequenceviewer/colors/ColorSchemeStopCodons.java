/*
 * Highlights stops: '*' is drawn in contrast text on a black cell, or on near-white with a dark
 * theme, and every other character gets the default text colour on the themed white background.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;

class ColorSchemeStopCodons extends ColorScheme {

    ColorSchemeStopCodons() {super("stopCodons", "Stop Codons");}

    @Override
    public Color getForegroundColor(char base) {
        if (base == '*') {
            return contrastTextColor;
        } else {
            return defaultTextColor;
        }
    }

    @Override
    public Color getBackgroundColor(char base) {
        if (base == '*') {
            return GuiUtilities.isDarkThemedUI() ? new Color(254, 254, 254) : Color.black;
        } else {
            return UI.ThemeInvertedColor.THEMED_WHITE;
        }
    }
}
