/*
 * Supplies a fixed palette of a pink foreground on a deep violet background, named Ultraviolet,
 * which marks itself as the default scheme.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import java.awt.Color;

public class UltravioletColorScheme implements ColorScheme {
    @Override
    public Color getForegroundColor() {
        return new Color(255,110,157);
    }

    @Override
    public Color getBackgroundColor() {
        return new Color(60,37,140);
    }

    @Override
    public String getName() {
        return "Ultraviolet";
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
