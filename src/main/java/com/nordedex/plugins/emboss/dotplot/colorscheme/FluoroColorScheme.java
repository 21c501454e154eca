/*
 * Draws principal-diagonal lines cyan and others magenta, with a half-transparent blue highlight
 * and a half-transparent yellow accent. The accent also serves as the muted color here, so the
 * muted color does not follow the tile color.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class FluoroColorScheme extends DefaultColorScheme {
    public String toString() {
        return "Fluoro";
    }

    public Color getLineColor(Line line) {
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return Color.cyan;
        }
        return Color.magenta;
    }

    public Color getHighlightColor() {
        return new Color(0, 0, 255, 128);
    }

    public Color getAccentColor() {
        return new Color(255, 255, 0, 128);
    }

    public Color getMutedColor() {
        return getAccentColor();
    }
}
