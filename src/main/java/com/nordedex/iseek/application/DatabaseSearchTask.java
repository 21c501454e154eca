/*
 * Runs a quick search in one service. It looks the service up by id in the registry, then asks the
 * main frame to select it. The search itself runs inside the Runnable handed to
 * setSelectedService, which reads whichever panel is selected at that moment.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

/**
 * Selects a service in the main window and then runs a basic (quick) search in its panel.
 */
class DatabaseSearchTask implements Runnable {
    private final String serviceId;
    private final String searchText;

    DatabaseSearchTask(String serviceId, String searchText) {
        this.serviceId = serviceId;
        this.searchText = searchText;
    }

    public void run() {
        ServiceWrapper service = ServiceRegistry.getServiceWrapper(serviceId);
        // An id the registry does not know ends the task quietly, and the main frame is never
        // touched.
        if (service == null) {
            return;
        }
        final MainFrameHelper mainFrameHelper = ((ISeekFrame) GuiUtilities.getMainFrame()).getMainFrameHelper();
        mainFrameHelper.setSelectedService(service, new Runnable() {
            public void run() {
                ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                // Any other panel type gets no search, and nothing is reported.
                if (servicePanel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) servicePanel).doBasicSearch(searchText);
                }
            }
        }, false);
    }
}
