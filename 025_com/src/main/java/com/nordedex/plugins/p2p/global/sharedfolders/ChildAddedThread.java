/*
 * Runs on its own thread when a child service appears under a listened service. For a writable
 * child it asks the store whether the child's path is shared, then registers a share action for
 * it. If the path was shared, it announces the enclosing share found by the store.
 */
package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.p2p.global.ServicePath;

/**
 * Runs all the events that must occur when a child service is added
 *
 */
class ChildAddedThread extends Thread {
    final GeneiousService service;
    final ServiceTreeListener listener;

    ChildAddedThread(ServiceTreeListener listener, String name, GeneiousService service) {
        super(name);
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void run() {
        // Children that are not writable database services are ignored.
        if(service instanceof WritableDatabaseService) {
            final WritableDatabaseService newService = (WritableDatabaseService)service;
            ServicePath path = new ServicePath(newService);
            // The shared state is read before addShareAction runs.
            boolean listenerShare = listener.sharedFolders.isShared(path);
            listener.manager.addShareAction(newService);
            if(listenerShare) {
                listener.manager.notifyFolderShared(listener.sharedFolders.findShare(path));
            }
        }
    }
}
