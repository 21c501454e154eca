/*
 * Colours and a display name that a gel view can be drawn with.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import java.awt.Color;

public interface ColorScheme {

    public Color getTextColor();
    
    public Color getBackgroundColor();

    public boolean isColor();

    public String getName();

}
