/*
 * Draws every line white on black tiles and keeps the default background, overlay and highlight
 * colors; the inherited muted color is computed against black.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class WhiteOnBlackColorScheme extends DefaultColorScheme {
    public String toString() {
        return "White on Black";
    }

    public Color getLineColor(Line line) {
        return Color.white;
    }

    public Color getTileColor() {
        return Color.black;
    }
}
