package com.nordedex.components;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * The standard options panel with a one-argument constructor and fixed-size vertical spacing.
 */
public class OptionsPanel extends com.nordedex.geneious.publicapi.components.OptionsPanel {

    public OptionsPanel() {
        super();
    }

    /**
     * @param scrollable true to wrap the panel's contents so they can scroll
     */
    public OptionsPanel(boolean scrollable) {
        super(scrollable, false);
    }

    public OptionsPanel(boolean scrollable, boolean centerLayout) {
        super(scrollable, centerLayout);
    }

    /**
     * Adds a row of empty space of the given height in pixels.
     */
    public void addSpacing(int height) {
        addComponent((JComponent) Box.createVerticalStrut(height), false);
    }
}
