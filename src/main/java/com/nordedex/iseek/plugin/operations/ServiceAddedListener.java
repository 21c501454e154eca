/*
 * Handles new writable database services: before resumeOperations has run it queues them in
 * pendingServices, and afterwards it starts a ServiceAvailabilityWaiter thread for each one.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.Utils;

final class ServiceAddedListener extends PluginUtilities.WritableDatabaseServicesListener {
    ServiceAddedListener() {}

    @Override
    public void serviceAdded(final WritableDatabaseService service) {
        if(Utils.shouldSkipBackgroundServices()) {
            return;
        }
        // Checking the flag and queuing under the lock that resumeOperations holds while setting
        // it and draining the queue means no service is missed or handled twice.
        synchronized (OperationRegistry.pendingServices) {
            if(OperationRegistry.operationsResumed) {
                new ServiceAvailabilityWaiter(
                        this, "resuming operations from " + service.getName(), service).start();
            }
            else {
                OperationRegistry.pendingServices.add(service);
            }
        }
    }
}
