/*
 * Mouse listener that hides the popup held in its owner's outer field whenever the component is
 * clicked.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {
    final PopupPlacer owner;

    ClickListener(PopupPlacer owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        owner.outer.hide();
    }
}
