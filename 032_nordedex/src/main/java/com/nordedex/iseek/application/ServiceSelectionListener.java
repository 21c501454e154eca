package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 * Passes service selection changes to the MenuManager on the event thread, adding or removing a
 * service's actions.
 */
class ServiceSelectionListener extends ServiceListener.Adapter {
    final MenuManager menuManager;

    ServiceSelectionListener(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    @Override
    public void onServiceSelected(final ServiceHandle previous, final ServiceHandle selected) {
        ThreadUtilities.invokeNowOrLater(new ServiceTreeEntry(this, selected));
    }

    @Override
    public void onServiceUnselected(final ServiceHandle previous, final ServiceHandle unselected) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {

            public void run() {
                menuManager.removeServiceActions(unselected);
            }

        });
    }
}
