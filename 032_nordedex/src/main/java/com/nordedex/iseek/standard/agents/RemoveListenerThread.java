/*
 * Runs one call on its own thread, removing a listener from a writable database service. The
 * constructor stores the service, the listener and the owning task, and run makes the removal once
 * start is called.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

/**
 * Removes a listener from a writable database service on its own thread.
 */
class RemoveListenerThread extends Thread {
    final WritableDatabaseService wds;
    final GeneiousServiceListener listener;

    /**
     * The name argument becomes the thread's name.
     */
    RemoveListenerThread(QueryAgentTask queryAgentTask, String name, WritableDatabaseService storageService, GeneiousServiceListener listener) {
        super(name);
        this.owner = queryAgentTask;
        wds = storageService;
        this.listener = listener;
    }

    final QueryAgentTask owner;

    public void run() {
        wds.removeGeneiousServiceListener(listener);
    }
}
