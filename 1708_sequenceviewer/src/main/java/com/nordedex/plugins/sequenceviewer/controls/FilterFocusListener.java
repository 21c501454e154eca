/*
 * Closes the filter panel's popup when its window loses focus, unless the panel's focus check
 * still finds the popup window or the viewer window focused.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class FilterFocusListener implements WindowFocusListener {
    final FilterPanel panel;

    FilterFocusListener(
            FilterPanel filterPanel) {
        super();
        this.panel = filterPanel;
    }

    public void windowGainedFocus(WindowEvent e) {
    }

    public void windowLostFocus(WindowEvent e) {
        // The check runs later through the viewer's scheduler, not inside the focus event itself.
        panel.manager.scheduler.runLater(new Runnable() {
            public void run() {
                if (!panel.isFocussed()) {
                    panel.clearPopupNow();
                }
            }
        });
    }
}
