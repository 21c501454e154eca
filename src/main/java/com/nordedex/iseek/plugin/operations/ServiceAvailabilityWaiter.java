/*
 * Thread that polls a database service every 100 ms until it reports AVAILABLE or starts shutting
 * down, and then resumes the registry's operations for that service, but only if it is available.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceAvailabilityWaiter extends Thread {
    final WritableDatabaseService service;
    final ServiceAddedListener owner;

    ServiceAvailabilityWaiter(ServiceAddedListener o, String name, WritableDatabaseService svc) {
        super(name);
        owner=o;
        service = svc;

    }

    public void run() {
        while (  ( service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE )
                && (!service.hasShutdownOrStartedShuttingDown())) {
            ThreadUtilities.sleep(100);
        }
        // The status is read again because the loop also ends on shutdown, and in that case
        // operations must not resume.
        if (service.getStatus(true) == GeneiousService.ServiceStatus.AVAILABLE) {
            OperationRegistry.resumeOperationsFrom(service);
        }
    }

}
