package com.nordedex.iseek.gui;

import com.nordedex.core.documents.SimilarityCalculator;

import org.virion.jam.panels.StatusProvider;

/**
 * Shows the progress of a background calculation in a status provider (a panel's status bar).
 * Subclasses say what to do when the calculation finishes.
 */
public abstract class AbstractStatusHandler implements SimilarityCalculator.Listener {
    /** The status code of a provider while something is being worked on. */
    private static final int WORKING = 1;

    private final StatusProvider statusProvider;
    private String message = "";

    protected AbstractStatusHandler(StatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    /**
     * Shows the status provider as working, with the current message.
     */
    public void begin() {
        statusProvider.fireStatusChanged(WORKING, message);
    }

    /**
     * Sets the message shown while working.
     */
    public void setMessage(String message) {
        this.message = message;
        statusProvider.fireStatusChanged(statusProvider.getStatus(), message);
    }
}
