/*
 * Background thread that waits for Geneious service initialization, then registers server variants
 * of operations for each current Geneious Server service and keeps them in step as server services
 * are added or removed. Finally it sets OperationRegistry.servicesReady, which releases
 * waitForServicesReady and resumeOperations.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ServicesManager;

final class ServerOperationsInitThread extends Thread {
    ServerOperationsInitThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        // Blocks until service initialization completes, so the server list read next is not taken
        // during startup.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();


        for (GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
            OperationRegistry.addServerOperations(service);
        }
        // Attached after the initial pass; only child additions and removals matter, and the other
        // callbacks do nothing.
        ServicesManager.getServices().addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService child) {
                if (child instanceof GeneiousServerService) {
                    OperationRegistry.addServerOperations((GeneiousServerService) child);
                }
            }

            public void setMessage(String message) {
            }

            public void childServiceRemoved(GeneiousService child) {
                if (child instanceof GeneiousServerService) {
                    OperationRegistry.removeServerOperations((GeneiousServerService) child);
                }
            }
        });

        // Set last, so waiting callers continue only after the initial variants are in the
        // registry.
        OperationRegistry.servicesReady.set(true);
    }
}
