package com.nordedex.geneious.publicapi.components;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The program's menu item.
 */
public class GMenuItem extends JMenuItem {

    public GMenuItem(String text) {
        super(text);
    }

    /**
     * @param action supplies the item's text, icon, enabled state and what it does
     */
    public GMenuItem(Action action) {
        super(action);
    }
}
