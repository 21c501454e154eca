/*
 * Callback that, once AgentStore holds at least one agent, switches the outer panel's agentsTable
 * from emptyAgentsTableModel to agentsTableModel. It ignores its argument and always returns true.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.utilities.Callback;

class AgentsTableUpdater extends Callback {

    final AgentControlPanel$11 outer;

    AgentsTableUpdater(AgentControlPanel$11 agentControlpanel11) {
        outer = agentControlpanel11;
    }

    @Override
    public boolean handle(Object arg) {
        if (AgentStore.getAgentCount() > 0) {
            if (outer.this$0.agentsTable.getModel() == outer.this$0.emptyAgentsTableModel) {
                outer.this$0.setTableModel(outer.this$0.agentsTableModel);
            }
        }
        return true;
    }

}
