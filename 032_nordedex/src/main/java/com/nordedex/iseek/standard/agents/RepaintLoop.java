/*
 * Runs on its own thread while the agent panel is focused, asking the table every second to redraw
 * the status column so that search state changes appear.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import javax.swing.event.TableModelEvent;

class RepaintLoop implements Runnable {
    final AgentControlPanel panel;

    RepaintLoop(AgentControlPanel agentControlPanel) {
        this.panel = agentControlPanel;
    }

    public void run() {
        while (true) {
            // Exits once the panel loses focus and clears started, so that the next
            // RootAncestorListener call can launch a fresh loop.
            if (!panel.focused) {
                panel.started = false;
                return;
            }
            ThreadUtilities.sleep(1000);
            if (panel.isVisible()) {
                Utils.runOnSwingThread(new Runnable() {
                    public void run() {
                        // Fires an update for column 2, the Status column, from row 0 to the last
                        // agent row. It is posted to the Swing thread because table events must be
                        // handled there.
                        panel.agentsTable.tableChanged(new TableModelEvent(panel.agentsTableModel, 0, panel.agentsTableModel.getRowCount() - 1, 2));
                    }
                });
            }
        }
    }
}
