package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Callbacks for changes to the service tree. The two statuses in serviceChanged are passed through
 * as given by the firer.
 */
public interface ServiceListener {

    public void serviceChanged(Service service, GeneiousService.ServiceStatus s, GeneiousService.ServiceStatus e);

    public void serviceAdded(Service parent, Service child);

    public void serviceRemoved(Service parent, Service child);

    public void serviceRenamed(Service parent, Service child);

}
