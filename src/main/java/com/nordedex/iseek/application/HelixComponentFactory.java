package com.nordedex.iseek.application;

import com.nordedex.plugins.stylizedDnaHelix.HelixAnimation;

import javax.swing.JComponent;

/**
 * Creates the animated DNA helix shown in the about box.
 */
public class HelixComponentFactory {
    private HelixComponentFactory() {
    }

    /**
     * @return a new (not yet started) {@link HelixAnimation} of the given size
     */
    public static JComponent createHelix(int width, int height, int framesPerSecond) {
        return new HelixAnimation(width, height, framesPerSecond);
    }
}
