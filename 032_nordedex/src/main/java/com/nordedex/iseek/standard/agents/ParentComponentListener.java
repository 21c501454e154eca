/*
 * Handles visibility of the owner's panel: on show it marks the panel focused, starts its repaint
 * thread only the first time, and picks the agents or empty table model by agent count; on hide it
 * clears focused.
 */
package com.nordedex.iseek.standard.agents;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class ParentComponentListener implements ComponentListener {
    final RootAncestorListener owner;

    ParentComponentListener(RootAncestorListener owner) {
        this.owner = owner;
    }
    @Override
    public void componentResized(ComponentEvent e) {}
    @Override
    public void componentMoved(ComponentEvent e) {}
    @Override
    public void componentShown(ComponentEvent e) {
        owner.panel.focused = true;
        if( !owner.panel.started ) {
            owner.panel.started = true;

            owner.panel.startRepaintThread();
        }

        owner.panel.setTableModel(AgentManager.getAgentCount() > 0 ? owner.panel.agentsTableModel : owner.panel.emptyAgentsTableModel);
    }
    @Override
    public void componentHidden(ComponentEvent e)  {
        owner.panel.focused = false;
    }
}
