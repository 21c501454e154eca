package com.nordedex.geneious.publicapi.components;

import javax.swing.event.ChangeEvent;

/**
 * Sent by a {@link ZoomPanel} when its zoom level changes: the new level and whether it came from fitting to
 * the screen.
 */
public class ZoomChangeEvent extends ChangeEvent {
    private final double zoomLevel;
    private final boolean fitToScreen;

    public ZoomChangeEvent(Object source, double zoomLevel, boolean fitToScreen) {
        super(source);
        this.zoomLevel = zoomLevel;
        this.fitToScreen = fitToScreen;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * @return whether the change was a request to fit the view to the screen
     */
    public boolean isFitToScreen() {
        return fitToScreen;
    }
}
