/*
 * Finishes opening a heavyweight filter popup window: listens for its focus, makes it focusable,
 * focuses the editing panel and raises it.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.Window;

import javax.swing.SwingUtilities;

class PopupFocusTask implements Runnable {
    final Window w;
    final FilterPanel filterPanel;

    PopupFocusTask(FilterPanel filterPanel, final Window w) {
        super();
        this.filterPanel = filterPanel;
        this.w = w;
    }

    public void run() {
        // Does nothing if the popup closed before this task ran.
        if (filterPanel.currentEditingPanel == null) {
            return;
        }
        w.addWindowFocusListener(new PopupWindowFocusListener(this));
        w.setFocusableWindowState(true);
        filterPanel.currentEditingPanel.focus();
        w.toFront();
        // Raises once more after an event-queue hop, then enables focus-loss checks.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                w.toFront();
                filterPanel.focusedCurrentPopup = true;
            }
        });
    }
}
