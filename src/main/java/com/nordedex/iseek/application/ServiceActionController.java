package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceWrapper;

/**
 * Keeps the menu actions up to date as the selected service changes. The frame itself tells the
 * {@link MenuManager} which service is selected; this only remembers it and refreshes the menus.
 */
class ServiceActionController {
    private final MenuManager menuManager;
    private ServiceWrapper currentService;

    ServiceActionController(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    /**
     * @param selectedService the service now selected; may be null
     */
    void updateActions(ServiceWrapper selectedService) {
        currentService = selectedService;
        menuManager.refreshMenuSoon();
    }

    ServiceWrapper getCurrentService() {
        return currentService;
    }
}
