/*
 * When a service's actions change, rebuilds its menu entries by removing and re-adding them. It
 * then deselects and reselects the currently selected service so that selection-dependent menu
 * state matches the new action set.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;

class ServiceChangeListener extends DatabaseServiceListener {
     final ServiceInitializer this_;
    ServiceChangeListener(ServiceInitializer this_) {
      this.this_ = this_;
   }
    public void actionsChanged() {
                this_.owner.menuManager.removeServiceActions(this_.serviceHolder);
                this_.owner.menuManager.addServiceActions(this_.serviceHolder);
                this_.owner.menuManager.serviceUnselected();
                this_.owner.menuManager.serviceSelected((SelectableService) this_.owner.menuManager.getMainFrameHelper().getSelectedService());
            }
}
