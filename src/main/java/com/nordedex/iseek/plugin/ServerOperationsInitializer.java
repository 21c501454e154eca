/*
 * Background thread that prepares the Geneious Server proxies of document operations. After
 * service initialization completes, it adds proxies for every server already present. It then
 * subscribes to the service tree, so servers added or removed later gain or lose their proxies.
 * Last, it sets DocumentOperationManager.serverOperationsReady, which resolveOperation and
 * resumeOperations poll.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ServicesManager;

import java.util.List;

class ServerOperationsInitializer extends Thread {

    ServerOperationsInitializer(String message) {
        super(message);
    }

    public void run() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        for(GeneiousServerService serverService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
            DocumentOperationManager.addServerOperations(serverService);
        }

        ServicesManager.getServices().addGeneiousServiceListener(new GeneiousServiceListener() {
            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
            }

            // Only child add and remove events matter here; the other callbacks are left empty.
            public void childServiceAdded(GeneiousService service) {
                if(service instanceof GeneiousServerService) {
                    DocumentOperationManager.addServerOperations((GeneiousServerService)service);
                }
            }

            public void childServiceRemoved(GeneiousService service) {
                if(service instanceof GeneiousServerService) {
                    DocumentOperationManager.removeServerOperations((GeneiousServerService)service);
                }
            }

            public void setMessage(String message) {
            }
        });
        // Set last, so waiting callers continue only after proxies exist for every server present
        // at startup.
        DocumentOperationManager.serverOperationsReady.set(true);
    }

}
