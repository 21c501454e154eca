package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Told about changes to a node of the service tree and to its children. Events arrive on the
 * event dispatch thread.
 */
public interface TreeListener {

    void nameChanged(ServiceHandle parent, ServiceHandle node);

    void childAdded(ServiceHandle parent, ServiceHandle child);

    void childRemoved(ServiceHandle parent, ServiceHandle child);

    void statusChanged(ServiceHandle node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    /**
     * The node should be redrawn (for example its label or visibility changed).
     */
    void nodeChanged(ServiceHandle node);
}
