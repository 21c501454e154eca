package com.nordedex.core.services;

/**
 * Gives access to the panel of the service selected in the main window.
 */
public class ServicePanelManager {
    private static final ServicePanelManager instance = new ServicePanelManager();

    private ServicePanelManager() {
    }

    public static ServicePanelManager getInstance() {
        return instance;
    }

    /**
     * @return the panel of the selected service, or null
     */
    public ServicePanel getSelectedServicePanel() {
        return ServiceRegistry.getHost().getSelectedServicePanel();
    }
}
