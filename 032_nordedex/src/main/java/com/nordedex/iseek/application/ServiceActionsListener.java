/*
 * Responds to a service's actions changing by removing and then rebuilding that service's menu
 * actions through the owning tree entry's menu manager.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Rebuilds the service actions in the menu when the actions of a service change.
 */
class ServiceActionsListener extends DatabaseServiceListener {
    final ServiceTreeEntry owner;
    final GeneiousService service;

    ServiceActionsListener(ServiceTreeEntry serviceTreeEntry, GeneiousService generateService) {
        this.owner = serviceTreeEntry;
        this.service = generateService;
    }

    public void actionsChanged() {
        owner.menuEntry.menuManager.removeServiceActions(owner.service);
        owner.menuEntry.menuManager.rebuildServiceActions(owner.service);
        ServiceHandle selected = owner.menuEntry.menuManager.services.getSelectedService();
        // If the changed service is the selected one, deselecting and reselecting it refreshes
        // whatever depends on the selection. The identity check compares against the service given
        // to the constructor.
        if(selected != null &&
                selected.getService() == service)
        {
            owner.menuEntry.menuManager.serviceUnselected();
            owner.menuEntry.menuManager.serviceSelected(selected);
        }
    }
}
