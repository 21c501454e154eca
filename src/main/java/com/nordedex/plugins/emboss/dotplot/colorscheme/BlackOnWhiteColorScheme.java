/*
 * Keeps the default gray background and white tiles but draws every line black, whatever its
 * diagonal type.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class BlackOnWhiteColorScheme extends DefaultColorScheme {
    public String toString() {
        return "Black on White";
    }

    public Color getLineColor(Line line) {
        return Color.black;
    }
}
