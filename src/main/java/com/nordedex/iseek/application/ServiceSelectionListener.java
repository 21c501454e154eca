/*
 * Forwards service selection changes to MenuManager, adding a newly selected service's actions and
 * removing an unselected one's, each scheduled through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceSelectionListener extends ServiceListener.Adapter {
    final MenuManager menuManager;

    ServiceSelectionListener(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    @Override
    public void onServiceSelected(final ServiceWrapper previous, final ServiceWrapper selected) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {

            public void run() {
                // Only the newly selected wrapper is used; the previous service is ignored here.
                menuManager.addServiceActions(selected);
            }

        });
    }

    @Override
    public void onServiceUnselected(final ServiceWrapper previous, final ServiceWrapper unselected) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {

            public void run() {
                // As with selection, the previous argument is unused and only the unselected
                // service's actions are removed.
                menuManager.removeServiceActions(unselected);
            }

        });
    }
}
