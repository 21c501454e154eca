/*
 * Task that clears the menu actions and groups the owner's menu manager holds for one service.
 * When that service is a database service, it also attaches a ServiceActionsListener built from
 * this task.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

class ServiceListenerTask implements Runnable {
    final ServiceWrapper serviceWrapper;
    final ServiceSelectionListener owner;

    ServiceListenerTask(ServiceSelectionListener owner, ServiceWrapper serviceWrapper) {
        this.owner = owner;
        this.serviceWrapper = serviceWrapper;
    }

    public void run() {
        // The removal runs before the listener is attached, for every service type.
        owner.menuManager.removeActionsAndGroupsForService(serviceWrapper);
        GeneiousService service1 = serviceWrapper.getService();
        if (service1 instanceof DatabaseService) {
            ((DatabaseService) service1).addDatabaseServiceListener(new ServiceActionsListener(this));
        }
    }
}
