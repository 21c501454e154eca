/*
 * Action listener that, on each event while the viewer panel is showing, writes the pointer
 * location, the canvas panel's screen position (CP) and the main frame location (ML) to the
 * viewer's message log, and stops the owner's timer once the panel is no longer showing.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MouseLocationLogger implements ActionListener {
    final SequenceViewerEasterEggs$8 owner;

    MouseLocationLogger(final SequenceViewerEasterEggs$8 owner) {
        this.owner = owner;

    }

    public void actionPerformed(ActionEvent e) {
        if (!owner.this$0.viewer.viewerPanel.isShowing()) {
            owner.this$0.timer.stop();
        } else {
            owner.this$0.viewer.messageLog.log("Mouse location: " + SequenceCanvasMouseController.getPointerLocation() + " CP=" + owner.this$0.viewer.canvasPanel.getLocationOnScreen() + " ML=" + GuiUtilities.getMainFrame().getLocation());
        }
    }
}
