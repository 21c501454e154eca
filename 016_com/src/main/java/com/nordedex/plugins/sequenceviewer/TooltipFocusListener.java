/*
 * Hides the tooltip when a watched window loses focus, unless focus is still in the viewer's
 * window or the tooltip's own window.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.SwingUtilities;

class TooltipFocusListener implements WindowFocusListener {
    final TooltipOptions owner;

    TooltipFocusListener(TooltipOptions owner) {
        this.owner = owner;
    }

    public void windowGainedFocus(WindowEvent e) {
    }

    public void windowLostFocus(WindowEvent e) {
        // The check is queued on the event thread, so it runs after this focus event has been
        // handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!owner.isFocusWithin()) {
                    owner.hide();
                }
            }
        });
    }
}
