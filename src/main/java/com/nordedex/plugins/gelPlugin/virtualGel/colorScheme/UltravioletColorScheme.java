/*
 * Supplies a fixed violet palette of constant colours for the Virtual Gel that does not depend on
 * the UI theme. The display name is the same as the name.
 */
package com.nordedex.plugins.gelPlugin.virtualGel.colorScheme;

import java.awt.Color;

public final class UltravioletColorScheme implements ColorScheme {

    private static final Color PINK = new Color(255, 110, 157);
    private static final Color PURPLE = new Color(197, 110, 215);
    private static final Color DEEP_BLUE = new Color(60, 37, 140);
    /**
     * Alpha 196 of 255 lets drawing beneath a highlight partly show through.
     */
    private static final Color TRANSLUCENT_VIOLET = new Color(113, 90, 184, 196);
    private static final Color MUTED_PURPLE = new Color(98, 84, 156);
    private static final Color INDIGO = new Color(72, 47, 160);

    @Override
    public Color getTextColor() {
        return PINK;
    }

    @Override
    public Color getBackgroundColor() {
        return DEEP_BLUE;
    }

    @Override
    public Color getHighlightColor() {
        return TRANSLUCENT_VIOLET;
    }

    @Override
    public Color getBorderColor() {
        return MUTED_PURPLE;
    }

    @Override
    public String getName() {
        return "Ultraviolet";
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public boolean isDark() {
        // Always reports dark whatever the UI theme, unlike DefaultColorScheme.
        return true;
    }

    @Override
    public Color getAxisColor() {
        return PURPLE;
    }

    @Override
    public Color getSecondaryColor() {
        return INDIGO;
    }
}
