/*
 * Lets child services be registered under a parent service before that parent reports AVAILABLE.
 * While the parent is unavailable, addChildService holds children in a pending list. Once
 * statusChanged sees AVAILABLE, it forwards each pending child to the wrapped listener, releases
 * threads blocked in awaitAvailable, clears the list and unregisters itself from the parent. Adds,
 * removals, reads and the availability switch all hold the pending list's lock, so they do not
 * interleave. The other listener callbacks do nothing.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EarlyServiceAdder implements GeneiousServiceListener {
    private final GeneiousService parentService;
    private final GeneiousServiceListener listener;
    private final List<GeneiousService> pendingServices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts down once, the first time the parent becomes AVAILABLE, and is never reset.
     */
    private final CountDownLatch availableLatch = new CountDownLatch(1);

    public EarlyServiceAdder(GeneiousService service, GeneiousServiceListener serviceListener) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(serviceListener);
        parentService = service;
        listener = serviceListener;
    }

    /**
     * Returns true once the parent has become available. It returns false on timeout, and also
     * false if the waiting thread is interrupted.
     */
    public boolean awaitAvailable(long timeout, TimeUnit unit) {
        try {
            return availableLatch.await(timeout, unit);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean hasPendingServices() {
        return !pendingServices.isEmpty();
    }

    public void addChildService(GeneiousService service) {
        assert service.getParentService() == null: "Child service cannot already have a parent";
        synchronized (pendingServices) {
            // Duplicates are checked against both the parent's current children and the pending
            // list. Only CloudWorkspaceService instances are compared, so other service types
            // never count as duplicates.
            boolean existsInParent = hasMatchingId(service, parentService.getChildServices());
            boolean existsPending = hasMatchingId(service, pendingServices);
            if(existsInParent || existsPending) {
                throw new IllegalArgumentException("Cannot add a child service with existing or pending ID " + service);
            }
            // When the parent is already available, the child goes straight to the listener and is
            // not kept here.
            if(isParentAvailable()) {
                listener.childServiceAdded(service);
            } else {
                pendingServices.add(service);
            }
        }
    }

    private boolean isParentAvailable() {
        return parentService.getStatus(false) == GeneiousService.ServiceStatus.AVAILABLE;
    }

    @Override
    public void childServiceRemoved(GeneiousService geneiousService) {

    }

    public void removeChildService(GeneiousService service) {
        synchronized (pendingServices) {
            listener.childServiceRemoved(service);
            pendingServices.remove(service);
        }
    }

    public Collection<GeneiousService> getChildServices() {
        synchronized (pendingServices) {
            // Before availability, callers get a copy of the pending children, so later adds do
            // not change a list they are iterating.
            return isParentAvailable() ? parentService.getChildServices() : new ArrayList<>(pendingServices);
        }
    }

    @Override
    public void nameChanged() {

    }

    @Override
    public void serviceTreeLabelChanged() {

    }

    @Override
    public void iconsChanged() {

    }

    @Override
    public void childServiceAdded(GeneiousService geneiousService) {

    }

    @Override
    public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        synchronized (pendingServices) {
            // Any status other than AVAILABLE is ignored, and the children stay pending.
            if(newStatus == GeneiousService.ServiceStatus.AVAILABLE) {
                for (GeneiousService service : pendingServices) {
                    listener.childServiceAdded(service);
                }
                // The latch opens only after childServiceAdded has been called for every pending
                // child.
                availableLatch.countDown();
                pendingServices.clear();
                // After this listener is removed, later status changes no longer reach this
                // method.
                parentService.removeGeneiousServiceListener(this);
            }
        }
    }

    private static boolean hasMatchingId(GeneiousService service, List<? extends GeneiousService> list) {
        if(!(service instanceof CloudWorkspaceService)) {
            return false;
        }
        CloudWorkspaceService cloudService = (CloudWorkspaceService)service;
        for (GeneiousService other : list) {
            // Two services match when their d() values are equal.
            if(other instanceof CloudWorkspaceService && ((CloudWorkspaceService)other).d().equals(cloudService.d())) {
                return true;
            }
        }
        return false;
    }

    public void setMessage(String message) {

    }
}
