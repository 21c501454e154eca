package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceWrapper;

/**
 * Run on the event thread when a service is selected: adds the selected service's actions to
 * the menus.
 */
class ServiceListenerRegistrar implements Runnable {
    private final ServiceSelectionListener owner;
    private final ServiceWrapper selected;

    ServiceListenerRegistrar(ServiceSelectionListener owner, ServiceWrapper selected) {
        this.owner = owner;
        this.selected = selected;
    }

    public void run() {
        owner.menuManager.addServiceActions(selected);
    }
}
