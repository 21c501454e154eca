package com.nordedex.plugins.gelPlugin.virtualGel.colorScheme;

import java.awt.Color;

/**
 *  Interface for various colour schemes used by the Virtual Gel viewer.
 */
public interface ColorScheme {
    Color getTextColor();
    Color getBackgroundColor();
    Color getHighlightColor();
    Color getBorderColor();
    String getName();
    String getDisplayName();
    /**
     * Tells callers whether this scheme paints light content on a dark background. The default
     * scheme works this out at call time, so the answer can change while the program runs.
     */
    boolean isDark();
    Color getAxisColor();
    Color getSecondaryColor();
}
