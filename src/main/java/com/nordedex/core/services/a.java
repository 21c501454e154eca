package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Told about changes to services of type {@link e}.
 */
public interface a {

    void serviceChanged(e service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    void serviceAdded(e parent, e child);

    void serviceRemoved(e parent, e child);

    void serviceRenamed(e parent, e child);
}
