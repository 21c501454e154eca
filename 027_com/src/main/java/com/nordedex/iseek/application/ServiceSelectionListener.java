/*
 * Passes service selection changes to MainMenuManager, running each response through
 * ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceSelection;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 * Adds and removes the service actions in the menu when services
 * are selected and deselected.
 */
class ServiceSelectionListener extends ServiceSelection.Listener {
	final MainMenuManager manager;

	ServiceSelectionListener(MainMenuManager manager) {
		this.manager = manager;
	}

	@Override
	public void onServiceSelected(ServiceWrapper oldSelection, final ServiceWrapper selected) {
		ThreadUtilities.invokeNowOrLater(new ServiceListenerRegistrar(this, selected));
	}

	@Override
	public void onServiceDeselected(ServiceWrapper oldSelection, final ServiceWrapper deselected) {
		ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // Removes the deselected service's actions from the menus and re-enables them in
                // the action storage.
                manager.removeServiceActions(deselected);

            }
        });

	}
}
