package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;

/**
     * Handles the case of actions changing by updating the menus and reselecting the selected service
     */
    class ServiceActionsListener extends DatabaseServiceListener {

        final ServiceListenerTask owner;
        ServiceActionsListener(ServiceListenerTask owner) {
            this.owner = owner;
        }

        @Override
        public void actionsChanged() {
            //Update both
            owner.owner.this$0.updateLookedInLocationsMenu(owner.serviceWrapper);
            owner.owner.this$0.updateServicesMenu(owner.serviceWrapper);

            // The menus are refreshed first. The selected service is then unselected and selected
            // again so that its actions are rebuilt.
            owner.owner.this$0.serviceUnselected();
            owner.owner.this$0.serviceSelected(owner.owner.this$0.serviceSelector.getSelectedService());

        }
    }
