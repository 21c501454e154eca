/*
 * A Runnable that adds a selectable service's actions through the owner's menu manager and, if the
 * service is a DatabaseService, attaches a ServiceChangeListener bound to this initializer.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

class ServiceInitializer implements Runnable{

    final SelectableService serviceHolder;
    final ServiceSetupOwner owner;

    ServiceInitializer(ServiceSetupOwner owner, SelectableService service) {
        this.owner = owner;
        this.serviceHolder = service;
    }

    public void run() {
        owner.menuManager.addServiceActions(serviceHolder);
        GeneiousService service = serviceHolder.getService();

        // Other kinds of service get their menu actions but no change listener.
        if (service instanceof DatabaseService) {
            ((DatabaseService)service).addDatabaseServiceListener(new ServiceChangeListener(this));
        }
    }
}
