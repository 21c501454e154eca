/*
 * Uses the fluoro line, highlight and accent colors on black tiles; the name extends the parent's
 * with " on Black".
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import java.awt.Color;

public class FluoroOnBlackColorScheme extends FluoroColorScheme {
    public String toString() {
        return super.toString() + " on Black";
    }

    public Color getTileColor() {
        return Color.black;
    }
}
