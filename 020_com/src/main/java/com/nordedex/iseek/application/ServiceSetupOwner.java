/*
 * Passes service additions and removals on to ISeekMenuManager, running the work on the event
 * thread either at once or later. The second service argument is the one acted on. Status and
 * change events are ignored.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 * Adds and removes the menu actions of services as they are reported to this listener.
 */
class ServiceSetupOwner implements SelectableService.Listener {

    final ISeekMenuManager menuManager;

    ServiceSetupOwner(ISeekMenuManager menuManager) {
        this.menuManager = menuManager;
    }

    public void serviceStatusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {}

    public void serviceAdded(SelectableService service1, SelectableService service2) {
        // ServiceInitializer receives this owner and the added service.
        ThreadUtilities.invokeNowOrLater(new ServiceInitializer(this, service2));
    }

    public void serviceRemoved(SelectableService service1, final SelectableService service2) {
         ThreadUtilities.invokeNowOrLater(new Runnable() {
                // Captures the removed service for the deferred removal of its actions.
                final SelectableService service = service2;
                public void run() {
                    menuManager.removeServiceActions(service);
                }
            });
    }

    public void serviceChanged(SelectableService service1, SelectableService service2) {}
}
