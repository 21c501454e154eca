/*
 * Global AWT event listener that closes the filter panel's popup when the user clicks outside it.
 * It acts only on mouse-click events with a positive click count on Swing components. The click
 * must fall outside the popup component, and the popup must be in the clicked component's
 * top-level window. It then asks the panel to clear the popup later, passing 2.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class PopupOutsideClickListener implements AWTEventListener {
    final FilterPanel$2 filterPanel;

    PopupOutsideClickListener(FilterPanel$2 filterPanel) {
        this.filterPanel = filterPanel;
    }

    @Override
    public void eventDispatched(AWTEvent awtEvent) {
        if((awtEvent instanceof MouseEvent)) {
            MouseEvent e = (MouseEvent)awtEvent;
            // 500 is MouseEvent.MOUSE_CLICKED, so presses, releases and motion events are ignored.
            if(e.getID() == 500) {
                if(e.getClickCount() > 0) {
                    Component component = e.getComponent();
                    if(component instanceof JComponent) {
                        Container root = ((JComponent)component).getTopLevelAncestor();
                        // Clicks inside the popup, or in a different top-level window from the
                        // popup, leave the popup open.
                        if(!SwingUtilities.isDescendingFrom(component, filterPanel.popupComponent) && SwingUtilities.isDescendingFrom(filterPanel.popupComponent, root)) {
                            // Walks up the parent chain, so a click anywhere inside a JPopupMenu
                            // returns without clearing the popup.
                            while(component instanceof JComponent) {
                                if(component instanceof JPopupMenu) return;
                                component = component.getParent();
                            }
                            filterPanel.this$0.clearPopupLater(2);
                        }
                    }
                }
            }
        }
    }
}
