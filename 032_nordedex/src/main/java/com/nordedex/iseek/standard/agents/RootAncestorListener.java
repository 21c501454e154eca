/*
 * Waits for the agent panel to be added to a displayed hierarchy. It then marks the panel focused,
 * starts the repaint loop if none is running, and attaches a ParentComponentListener to the
 * panel's window.
 */
package com.nordedex.iseek.standard.agents;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class RootAncestorListener implements AncestorListener {
    final AgentControlPanel panel;

    RootAncestorListener(AgentControlPanel agentControlPanel) {
        this.panel = agentControlPanel;
    }

    public void ancestorAdded(AncestorEvent event) {
        panel.focused = true;
        if (!panel.started) {
            panel.started = true;
            panel.startRepaintThread();
        }
        panel.getRootPane().getParent().addComponentListener(new ParentComponentListener(this));
        // Removes itself so that the window listener and the focus setup are added only once.
        panel.removeAncestorListener(this);
    }

    public void ancestorRemoved(AncestorEvent event) {
    }

    public void ancestorMoved(AncestorEvent event) {
    }
}
