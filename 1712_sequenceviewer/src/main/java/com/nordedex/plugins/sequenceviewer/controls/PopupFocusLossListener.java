/*
 * Window focus listener that ignores focus gains; when the window loses focus, it asks the filter
 * panel reached through its held reference to clear its popup later, passing 1.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class PopupFocusLossListener implements WindowFocusListener {
    final FilterPanel$1 filterPanel;

    PopupFocusLossListener(FilterPanel$1 filterPanel) {
        this.filterPanel = filterPanel;
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        filterPanel.this$0.clearPopupLater(1);
    }
}
