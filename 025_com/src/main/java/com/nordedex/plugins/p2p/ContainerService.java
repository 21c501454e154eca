/*
 * A service panel that wraps a container object and keeps a set of child services, reporting each
 * addition or removal to the listener given in initialize.
 */
package com.nordedex.plugins.p2p;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.util.HashSet;
import java.util.Set;

public abstract class ContainerService<T, S extends GeneiousService> extends GeneiousServiceWithPanel {
    protected T container;
    protected GeneiousServiceListener listener;
    protected final Set<S> services;

    public ContainerService(T container) {
        this.container = container;
        this.services = new HashSet<S>();
    }
    public final T getContainer() {
                return container;
            }
    public synchronized void initialize(GeneiousServiceListener listener) {
        this.listener = listener;
    }

    /**
     * initialize must run first, because the listener is used without a null check.
     */
    public synchronized void addService(S serviceImpl) {
        services.add(serviceImpl);
        listener.childServiceAdded(serviceImpl);
    }

    /**
     * The listener's own monitor is taken around the removal callback, on top of this object's
     * lock.
     */
    public synchronized void removeService(S serviceImpl) {
        services.remove(serviceImpl);
        synchronized(listener){
            listener.childServiceRemoved(serviceImpl);
        }
    }

    /**
     * Delegates to the container, which must not be null here.
     */
    @Override
    public String toString() {
        return container.toString();
    }


}
