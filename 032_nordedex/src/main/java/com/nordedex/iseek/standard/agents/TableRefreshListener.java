/*
 * Listens to AgentManager and refreshes the agent panel whenever an agent is added. The work runs
 * through ThreadUtilities on the Swing thread.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.event.TableModelEvent;

class TableRefreshListener implements AgentManager.AgentListener {
    final AgentControlPanel panel;

    TableRefreshListener(AgentControlPanel agentControlPanel) {
        this.panel = agentControlPanel;
    }

    public void agentAdded(final Agent agent) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // The first agent added replaces the placeholder model with the agents model.
                // setTableModel ignores later calls that would install the same model again.
                panel.setTableModel(AgentManager.getAgentCount() > 0 ? panel.agentsTableModel : panel.emptyAgentsTableModel);
                // Signals that rows changed, from row 0 to the new row count, and then revalidates
                // the layout and refreshes the action buttons for the current selection.
                panel.agentsTable.tableChanged(new TableModelEvent(panel.agentsTableModel, 0, panel.agentsTableModel.getRowCount()));
                panel.agentsTable.revalidate();
                panel.refreshButtons();
            }
        });
    }
}
