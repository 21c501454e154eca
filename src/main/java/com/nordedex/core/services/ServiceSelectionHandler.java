package com.nordedex.core.services;

/**
 * Told when a service is selected in the service tree; it also provides the menus and actions for
 * the service panels.
 */
public interface ServiceSelectionHandler extends ActionContext {

    void serviceSelected(ServiceHandle service);
}
