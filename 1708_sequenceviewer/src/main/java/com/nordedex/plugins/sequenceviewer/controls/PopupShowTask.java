/*
 * Finishes opening a lightweight filter popup, one drawn inside an existing window: it focuses the
 * editing panel, marks the popup focused, and installs a focus listener on that window plus a
 * global mouse listener. Both listeners are stored on the FilterPanel so clearPopupNow can remove
 * them.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class PopupShowTask implements Runnable {
    final JPanel borderPanel;
    final FilterPanel filterPanel;

    PopupShowTask(FilterPanel filterPanel, final JPanel borderPanel) {
        super();
        this.filterPanel = filterPanel;
        this.borderPanel = borderPanel;
    }

    public void run() {
        // Does nothing if the popup closed before this task ran.
        if (filterPanel.currentEditingPanel == null) {
            return;
        }
        filterPanel.currentEditingPanel.focus();
        filterPanel.focusedCurrentPopup = true;
        // The host is the popup's top-level ancestor, the window that contains the lightweight
        // popup.
        filterPanel.currentLightWeightPopupParentWindow = (Window) borderPanel.getTopLevelAncestor();
        filterPanel.currentLightWeightPopupParentWindowFocusListener = new ParentWindowFocusListener(this);
        filterPanel.currentLightWeightPopupParentWindow.addWindowFocusListener(filterPanel.currentLightWeightPopupParentWindowFocusListener);
        filterPanel.currentWindowMouseListener = new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                if (!(event instanceof MouseEvent)) {
                    return;
                }
                MouseEvent me = (MouseEvent) event;
                // Only click events with a positive count count; presses, releases and other mouse
                // events are ignored.
                if (me.getID() != MouseEvent.MOUSE_CLICKED || me.getClickCount() <= 0) {
                    return;
                }

                Component comp = me.getComponent();
                if (!(comp instanceof JComponent)) {
                    return;
                }
                final JComponent jc = (JComponent) comp;
                final Container allowedContainer = jc.getTopLevelAncestor();
                // Clicks inside the popup keep it open.
                if (SwingUtilities.isDescendingFrom(comp, borderPanel)) {
                    return;
                }
                // Clicks in any window other than the one holding the popup are ignored as well.
                if (!SwingUtilities.isDescendingFrom(borderPanel, allowedContainer)) {
                    return;
                }
                // Clicks inside a JPopupMenu also keep it open.
                Component current = comp;
                while (current instanceof JComponent) {
                    if (current instanceof JPopupMenu) {
                        return;
                    }
                    current = current.getParent();
                }

                // Any other click in that window closes the popup after two event-queue hops.
                filterPanel.clearPopupLater(2);
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(filterPanel.currentWindowMouseListener, AWTEvent.MOUSE_EVENT_MASK);
    }
}
