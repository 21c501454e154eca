/*
 * A database service that wraps a container object and keeps a set of child services, telling the
 * listener from initialize when a child is removed.
 */
package com.nordedex.plugins.p2p;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.HashSet;
import java.util.Set;

public abstract class DatabaseContainerService<T, S extends GeneiousService> extends DatabaseService {
    protected T container;
    protected final Set<S> services;
    public GeneiousServiceListener listener;

    public DatabaseContainerService(T container) {
        this.container = container;
        this.services = new HashSet<S>();
    }

    public synchronized void initialize(GeneiousServiceListener controller) {
        this.listener = controller;
    }

    /**
     * Takes any element and removes it until the set is empty. The loop ends only because
     * removeService takes the element out of the set, so an override must keep doing that.
     */
    public synchronized final void removeAllServices() {
        while(!services.isEmpty()) {
            S worst = services.iterator().next();
            removeService(worst);
        }
    }
    public synchronized void removeService(S serviceImpl) {
        services.remove(serviceImpl);
        // Before initialize there is no listener, so the child is removed without notice.
        if(listener == null){
            return;
        }
        synchronized(listener) {
            listener.childServiceRemoved(serviceImpl);
        }
    }

    @Override
    public String toString() {
        return container.toString();
    }
}
