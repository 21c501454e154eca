package com.nordedex.components;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

public class GMenu extends JMenu {
    public GMenu() {
    }

    public GMenu(String text) {
        super(text);
    }

    /**
     * Inserts a component into the popup menu.
     * @param component - the custom popup component.
     * @param index - the index in the menu at which to add this.
     */
    public void addPopupComponent(JComponent component, int index) {
        // The index is the popup's child order, which counts separators and other components as
        // well as menu items.
        getPopupMenu().insert(component, index);

    }

    /**
     * Removes the popup component if present else does nothing.
     * @param component - the component to remove
     */
    public void removePopupComponent(JComponent component) {
        getPopupMenu().remove(component);
    }

    public void setAccelerator(KeyStroke keyStroke) {
        if(keyStroke == null) {
            // Clearing with null is allowed; any real keystroke throws, so these menus can never
            // carry an accelerator.
            return;  // a null accelerator is ignored
        }
        throw new RuntimeException("Popup menu actions should not have an accelerator");
    }
}
