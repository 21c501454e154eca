/*
 * Window adapter that, whenever the watched window loses focus, asks the filter panel reached
 * through its held reference to clear its popup later, passing 2.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PopupFocusLossAdapter extends WindowAdapter {
    final FilterPanel$2 filterPanel;

    PopupFocusLossAdapter(FilterPanel$2 filterPanel) {
        this.filterPanel = filterPanel;
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        filterPanel.this$0.clearPopupLater(2);
    }
}
