/*
 * Runs as a Callback that, once at least one agent exists, switches the owner panel's agents table
 * from the empty-table model to the agents model, and always returns true.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.utilities.Callback;

class CreateAgentCallback extends Callback {
    final CreateAgentAction owner;

    CreateAgentCallback(CreateAgentAction owner) {
        this.owner = owner;
    }

    @Override
    public boolean handle(Object outcome) {
        if (AgentManager.getAgentCount() > 0) {
            if (owner.panel.agentsTable.getModel() == owner.panel.emptyAgentsTableModel) owner.panel.setTableModel(owner.panel.agentsTableModel);
        }

        return true;
    }
}
