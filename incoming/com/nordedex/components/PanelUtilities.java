package com.nordedex.components;

import javax.swing.JPanel;

/**
 * Panel helpers.
 */
public class PanelUtilities {

    private PanelUtilities() {
    }

    /**
     * Scrolls the enclosing scroll panes so that the panel is visible.
     */
    public static void reveal(JPanel panel) {
        ComponentUtils.scrollIntoView(panel);
    }
}
