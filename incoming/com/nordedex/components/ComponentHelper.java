package com.nordedex.components;

import javax.swing.JComponent;

/**
 * Helper that brings a component into view for the user.
 */
public class ComponentHelper {

    private ComponentHelper() {
    }

    /**
     * Scrolls the enclosing scroll panes so that the component is visible.
     */
    public static void showComponent(JComponent component) {
        ComponentUtils.scrollIntoView(component);
    }
}
