/*
 * Swing action that, when fired, clears the tooltip of the SequenceViewerToolTips instance it was
 * built with.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {

    private final SequenceViewerToolTips tips;

    CloseAction(SequenceViewerToolTips tips) {
        this.tips = tips;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        tips.clearTooltip();
    }

}
