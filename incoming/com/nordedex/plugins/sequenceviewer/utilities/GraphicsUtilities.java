/*
 * Reads and sets the anti-aliasing rendering hint on the viewer's graphics.
 */
package com.nordedex.plugins.sequenceviewer.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.RenderingHints;

/**
 * Helpers for the viewer's graphics.
 */
public final class GraphicsUtilities {
    private GraphicsUtilities() {
    }

    /** @return whether shapes are drawn anti-aliased */
    public static boolean getAntiAliasing(GeneiousGraphics2D graphics) {
        // Only the ON value counts; OFF, DEFAULT or any other value, including null, gives false.
        return RenderingHints.VALUE_ANTIALIAS_ON.equals(graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
    }

    public static void setAntiAliasing(GeneiousGraphics2D graphics, boolean antiAliasing) {
        // False sets OFF explicitly rather than DEFAULT, so the getter then reads false.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }
}
