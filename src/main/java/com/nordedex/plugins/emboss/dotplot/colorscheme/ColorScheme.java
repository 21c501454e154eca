/*
 * Lists the colors a dotplot view asks for: background, tile fill, dimming overlay, a color per
 * line, highlight, accent and muted tones.
 */
package com.nordedex.plugins.emboss.dotplot.colorscheme;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public interface ColorScheme {
    Color getBackgroundColor();

    Color getTileColor();

    Color getOverlayColor();

    Color getLineColor(Line line);

    Color getHighlightColor();

    Color getAccentColor();

    Color getMutedColor();
}
