package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Callbacks for changes to the service tree. The two statuses in serviceChanged are passed through
 * as given by the firer.
 * <p>
 * The service tree is reported to listeners in several forms (as {@link Service}s, as
 * {@link ServiceHandle}s / {@link ServiceWrapper}s and as {@link SelectableService}s), so every
 * callback has an empty default and a listener overrides only the ones it is interested in. A
 * status change reported for a {@link ServiceWrapper} handle is passed on to
 * {@link #serviceStatusChanged(ServiceWrapper, GeneiousService.ServiceStatus, GeneiousService.ServiceStatus)}.
 */
public interface ServiceListener extends ServiceHandle.Listener {

    /**
     * A listener that ignores every event; override what is needed.
     */
    class Adapter implements ServiceListener {
    }

    default void serviceChanged(Service service, GeneiousService.ServiceStatus s, GeneiousService.ServiceStatus e) {
    }

    default void serviceAdded(Service parent, Service child) {
    }

    default void serviceRemoved(Service parent, Service child) {
    }

    default void serviceRenamed(Service parent, Service child) {
    }

    @Override
    default void serviceStatusChanged(ServiceHandle handle, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        if (handle instanceof ServiceWrapper) {
            serviceStatusChanged((ServiceWrapper) handle, oldStatus, newStatus);
        }
    }

    default void serviceStatusChanged(ServiceWrapper service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
    }

    /**
     * @param oldService the service selected before, or null
     * @param newService the newly selected service
     */
    default void onServiceSelected(ServiceWrapper oldService, ServiceWrapper newService) {
    }

    /**
     * @param oldService        the service selected before
     * @param unselectedService the service losing the selection
     */
    default void onServiceUnselected(ServiceWrapper oldService, ServiceWrapper unselectedService) {
    }

    default void nameChanged(SelectableService parent, SelectableService service) {
    }

    default void childServiceAdded(SelectableService parent, SelectableService child) {
    }

    default void childServiceRemoved(SelectableService parent, SelectableService child) {
    }

    default void statusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
    }
}
