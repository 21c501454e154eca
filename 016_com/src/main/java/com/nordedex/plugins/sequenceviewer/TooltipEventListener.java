/*
 * Watches every mouse event in the application and hides the tooltip popup once the pointer leaves
 * it and the viewer. The checks run only while a popup exists and both the viewer panel and the
 * tooltip panel are on screen.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.AWTEventListener;

class TooltipEventListener implements AWTEventListener {
    final TooltipOptions owner;

    TooltipEventListener(TooltipOptions owner) {
        this.owner = owner;
    }

    public void eventDispatched(AWTEvent event) {
        if (owner.popup == null) {
            return;
        }
        if (owner.viewer.panel == null) {
            return;
        }
        if (!owner.viewer.panel.isShowing()) {
            return;
        }
        if (!owner.panel.isShowing()) {
            return;
        }
        Point mouseLoc = SequenceCanvasMouseController.pointRelativeTo(owner.viewer.panel);
        Point tipLoc = SequenceCanvasMouseController.pointRelativeTo(owner.panel);
        int distFromPanel = owner.distanceOutsidePanel(tipLoc);
        // After the text was cleared, the popup hides once the pointer is more than 20 pixels
        // outside it and farther away than at the previous event; moving back toward it keeps it
        // open.
        if (owner.hidePending && owner.lastPanelPoint != null && distFromPanel > owner.distanceOutsidePanel(owner.lastPanelPoint) && distFromPanel > 20) {
            owner.hide();
        } else {
            owner.lastPanelPoint = tipLoc;
            // Otherwise it hides when the pointer is outside the viewer panel and over 20 pixels
            // from the popup, or when focus is in neither the viewer's window nor the popup's
            // window.
            if (!owner.viewer.panel.contains(mouseLoc) && distFromPanel > 20 || !owner.isFocusWithin()) {
                owner.hide();
            }
        }
    }
}
