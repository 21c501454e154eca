/*
 * Monochrome ColorScheme with black text on a white background; isColor reports false.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import java.awt.Color;

public class BlackOnWhiteScheme implements ColorScheme {

    public BlackOnWhiteScheme() {

    }

    public Color getTextColor() {
        return Color.black;
    }

    public Color getBackgroundColor() {
        return Color.white;
    }

    public String getName() {
        return "Black on White";
    }

    public boolean isColor() {
        return false;
    }
}
