/*
 * Reacts to a cancel action on an AgentSearch. If a stop was already requested, it swaps in an
 * empty listener manager and stops the worker. Otherwise, if the search reports it is canceled, it
 * first fires a manager built from the current listeners and then does the same swap and stop. In
 * any other state nothing happens.
 */
package com.nordedex.iseek.standard.agents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListenerManager;

class CancelActionListener implements ActionListener {
    final AgentSearch agentSearch;

    CancelActionListener(AgentSearch agentSearch) {
        this.agentSearch = agentSearch;
    }

    public void actionPerformed(ActionEvent e) {
        if(agentSearch.stopRequested.get()) { // stop was already requested
            agentSearch.listenerManager = new SimpleListenerManager();
            agentSearch.worker.stop();
        } else if(agentSearch.isCanceled()) {
            // notify the current cancel listeners on a separate thread
            final SimpleListenerManager manager = new SimpleListenerManager(agentSearch.listenerManager);
            // The cancel listeners fire on their own thread, so actionPerformed returns without
            // waiting for them to finish.
            Thread t = new Thread(new Runnable() {
                final SimpleListenerManager cancelManager = manager;
                public void run() {
                    cancelManager.fire();
                }
            }, "cancel agent search");
            t.start();
            agentSearch.listenerManager = new SimpleListenerManager();
            agentSearch.worker.stop();
        }
    }
}
