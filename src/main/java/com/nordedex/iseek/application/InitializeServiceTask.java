/*
 * Initializes one child service handle as a background task and then announces it. The busy flag
 * on the child is cleared after initialization returns, and the child-added notification is queued
 * through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.task.Task;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 * Initializes a newly added child service in the background.
 */
class InitializeServiceTask extends Task {
    final ServiceHandle handle;
    final ServiceTreeNode owner;

    InitializeServiceTask(ServiceTreeNode owner, String name, String description, TaskPriority priority, ServiceHandle handle) {
        super(name, description, priority);
        this.owner = owner;
        this.handle = handle;
    }

    @Override
    protected TaskState getFinalState() {
        // Runs on the task runner's thread. The busy flag set when the child was added is cleared
        // only after this call returns, so the child shows as busy for the whole initialization.
        handle.initialize();
        ServiceHandle.Notifier.setServiceBusy(handle.getUniqueId(), false);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                ServiceHandle.Notifier.onChildAdded(owner, handle);
            }
        });
        return COMPLETED;
    }
}
