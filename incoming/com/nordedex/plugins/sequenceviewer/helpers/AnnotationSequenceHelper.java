package com.nordedex.plugins.sequenceviewer.helpers;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.PrintGraphics;

/**
 * Helpers for drawing annotations.
 */
public final class AnnotationSequenceHelper {
    private AnnotationSequenceHelper() {
    }

    /** @return whether the graphics draws on a printer rather than the screen */
    public static boolean isPrinting(Graphics2D graphics) {
        if (graphics instanceof PrintGraphics) {
            return true;
        }
        GraphicsConfiguration configuration = graphics.getDeviceConfiguration();
        return configuration != null && configuration.getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
    }
}
