/*
 * Keeps the classic length-based line colors but fills tiles with black, which also darkens the
 * inherited muted color computed from the tile color.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import java.awt.Color;

public class ClassicOnBlackColorScheme extends ClassicColorScheme {
    public String toString() {
        return super.toString() + " on Black";
    }

    public Color getTileColor() {
        return Color.black;
    }
}
