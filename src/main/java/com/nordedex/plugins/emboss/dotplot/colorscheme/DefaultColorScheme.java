/*
 * Base scheme that the others extend: gray background, white tiles, a half-transparent gray
 * overlay, blue principal-diagonal lines and green others, plus translucent highlight and accent
 * colors. toString gives the class's simple name, so a subclass that does not override it shows
 * its own class name.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class DefaultColorScheme implements ColorScheme {
    public String toString() {
        return getClass().getSimpleName();
    }

    public Color getBackgroundColor() {
        return Color.gray;
    }

    public Color getTileColor() {
        return Color.white;
    }

    public Color getOverlayColor() {
        return new Color(128, 128, 128, 128);
    }
    
    public Color getLineColor(Line line) {
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return Color.blue;
        }
        return Color.green;
    }

    public Color getHighlightColor() {
        return new Color(64, 192, 192, 128);
    }

    public Color getAccentColor() {
        return new Color(128, 144, 160, 128);
    }

    public Color getMutedColor() {
        // a fixed base color, darkened by half of its distance to the tile color
        Color accent = new Color(177, 193, 221, 128);
        // Subtracting half of each channel distance keeps every channel between half the base
        // value and the base value. Example: white tiles give (138, 162, 204); black tiles give
        // (89, 97, 111), both with alpha 128.
        Color background = getTileColor();
        return new Color(
                accent.getRed() - Math.abs(background.getRed() - accent.getRed()) / 2,
                accent.getGreen() - Math.abs(background.getGreen() - accent.getGreen()) / 2,
                accent.getBlue() - Math.abs(background.getBlue() - accent.getBlue()) / 2,
                128
        );
    }
}
