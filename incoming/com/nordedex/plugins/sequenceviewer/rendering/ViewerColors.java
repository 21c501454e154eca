package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;

/**
 * Fixed colours of the sequence viewer panel.
 */
public final class ViewerColors {
    private ViewerColors() {
    }

    /** Colour of the corner below the vertical scroll bar and left of the horizontal one. */
    public static final Color lowerLeftCornerColor = new Color(238, 238, 238);

    /** Colour of the corner above the vertical scroll bar. */
    public static final Color upperRightCornerColor = new Color(238, 238, 238);
}
