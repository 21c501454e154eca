package com.nordedex.core.services;

/**
 * Told when a service is selected in the service tree.
 */
public interface ServiceSelectionListener {

    void serviceSelected(SelectableService service);
}
