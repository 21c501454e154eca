/*
 * Runs one service's initialize call as a prioritized task, clears its initializing flag on the
 * global listener, and then queues a child-initialized notice for the parent node.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import unnamed.PrioritizedTask;

class ServiceInitializationTask extends PrioritizedTask {

    final SelectableService service;
    final ServiceNode node;

    ServiceInitializationTask(ServiceNode parent, String name, String description, PrioritizedTask.TaskPriority priority, SelectableService service) {
        super(name, description, priority);
        this.node = parent;
        this.service = service;
    }

    @Override
    protected PrioritizedTask.Result execute() {
        service.initialize();
        // If initialize throws, the flag stays set and no notice is sent.
        SelectableService.GLOBAL_LISTENER.setInitializing(service.getUniqueId(), false);
        // Because this call does not wait, COMPLETED can return before the listener is told.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                SelectableService.GLOBAL_LISTENER.childServiceInitialized(node, service);
            }
        });
        return COMPLETED;
    }
}
