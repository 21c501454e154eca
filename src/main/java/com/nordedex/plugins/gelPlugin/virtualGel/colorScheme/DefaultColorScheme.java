/*
 * Supplies the Virtual Gel's light and dark colour palettes, choosing between them on each call
 * rather than once at construction. Most getters, and getName, go through isDark, which combines
 * the current UI theme with the constructor flag, so the colours follow theme changes at runtime.
 * getDisplayName reads only the flag, and the axis colour is the same in both palettes.
 */
package com.nordedex.plugins.gelPlugin.virtualGel.colorScheme;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;

/**
 * Default (light and dark) colour schemes for the Virtual Gel.
 * See also {@link com.nordedex.plugins.gelPlugin.virtualGel.colorScheme.UltravioletColorScheme}.
 */
public class DefaultColorScheme implements ColorScheme {

    private static final Color BLACK = Color.BLACK;
    private static final Color WHITE = Color.WHITE;
    private static final Color LIGHT_BLUE = new Color(225, 225, 255);
    private static final Color LIGHT_GREY = new Color(230, 230, 230);
    private static final Color PALE_BLUE = new Color(245, 245, 255);
    private static final Color BRIGHT_WHITE = Color.WHITE;
    /**
     * darker() runs once at class load, so the background is a shade darker than DARK_SLATE, which
     * is used for the secondary colour.
     */
    private static final Color DARK_BACKGROUND = new Color(33, 37, 43).darker();
    private static final Color TRANSLUCENT_GREY = new Color(116, 116, 116, 160);
    private static final Color DARK_GREY = new Color(80, 80, 80);
    private static final Color DARK_SLATE = new Color(33, 37, 43);

    private final boolean dark;

    public DefaultColorScheme(boolean dark) {
        this.dark = dark;
    }

    @Override
    public Color getTextColor() {
        return isDark() ? BRIGHT_WHITE : BLACK;
    }

    @Override
    public Color getBackgroundColor() {
        return isDark() ? DARK_BACKGROUND : WHITE;
    }

    @Override
    public Color getHighlightColor() {
        return isDark() ? TRANSLUCENT_GREY : LIGHT_BLUE;
    }

    @Override
    public Color getBorderColor() {
        return isDark() ? DARK_GREY : LIGHT_GREY;
    }

    @Override
    public String getName() {
        return isDark() ? "White on Black" : "Black on White";
    }

    @Override
    public String getDisplayName() {
        // Unlike getName, this ignores the UI theme: under a dark UI, a scheme built with
        // dark=true shows "White on Black" here, while getName returns "Black on White".
        return dark ? "White on Black" : "Black on White";
    }

    /**
     * Follows the UI theme, inverted when this scheme was created with {@code dark} set.
     */
    @Override
    public boolean isDark() {
        // XOR flips the theme when the flag is set: dark UI with dark=false gives true, but dark
        // UI with dark=true gives false.
        return GuiUtilities.isDarkThemedUI() ^ dark;
    }

    @Override
    public Color getAxisColor() {
        return Color.GRAY;
    }

    @Override
    public Color getSecondaryColor() {
        return isDark() ? DARK_SLATE : PALE_BLUE;
    }
}
