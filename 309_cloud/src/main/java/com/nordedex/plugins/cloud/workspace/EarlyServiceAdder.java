/*
 * Until the parent service reports AVAILABLE, addChildService stores children in a synchronized
 * pending list. statusChanged then sends that list to the listener, counts down a one-shot latch
 * and unregisters itself from the parent. After the latch opens, new children go straight to the
 * listener, and getChildServices returns the parent's own children. Adding, removing, the
 * readiness check and the flush all lock the pending list, so a child cannot slip in between the
 * flush and the latch opening.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.deleted.ServiceChecks;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Queues up child services added before the parent service is available, then forwards them on to the listener
 * once the parent becomes available.
 */
public class EarlyServiceAdder implements GeneiousServiceListener {

    private final GeneiousService service;
    private final GeneiousServiceListener listener;

    private final List<GeneiousService> pendingChildren = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opens once, when the parent first becomes available; awaitReady blocks on it.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    public EarlyServiceAdder(GeneiousService service, GeneiousServiceListener serviceListener) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(serviceListener);
        this.service = service;
        this.listener = serviceListener;
    }

    /**
     * @param timeout the maximum length of time to wait for
     * @param unit the unit over which to measure {@code timeout}.
     * @return {@code true} if the wait was a success
     */
    public boolean awaitReady(long timeout, TimeUnit unit) {
        try {
            return readyLatch.await(timeout, unit);
        } catch (InterruptedException e) {
            // An interrupt is reported as a failed wait, the same as a timeout.
            return false;
        }
    }

    public boolean hasPendingChildren() {
        return !pendingChildren.isEmpty();
    }

    public void addChildService(GeneiousService service) {
        assert service.getParentService() == null : "Child service cannot already have a parent";
        synchronized (pendingChildren) {
            // Rejects a child whose cloud folder ID matches one already under the parent or one
            // still pending.
            boolean alreadyAdded = isDuplicateChild(service, this.service.getChildServices());
            boolean sameIdPending = isDuplicateChild(service, pendingChildren);
            if (alreadyAdded || sameIdPending) {
                throw new IllegalArgumentException("Cannot add a child service with existing or pending ID " + service);
            }
            // Readiness is checked under the same lock that statusChanged holds while flushing, so
            // a child is either queued before the flush or forwarded after it.
            if (isReady()) {
                listener.childServiceAdded(service);
            } else {
                pendingChildren.add(service);
            }
        }
    }

    private boolean isReady() {
        synchronized (pendingChildren) {
            return readyLatch.getCount() == 0;
        }
    }

    public void removeChildService(GeneiousService service) {
        synchronized (pendingChildren) {
            // The listener is told of the removal whether the child was already forwarded or still
            // pending.
            listener.childServiceRemoved(service);
            pendingChildren.remove(service);
        }
    }

    public Collection<GeneiousService> getChildServices() {
        synchronized (pendingChildren) {
            if (isReady()) {
                return service.getChildServices();
            }
            // Before readiness this returns a copy of the pending list, so callers can iterate it
            // without holding the lock.
            return new ArrayList<>(pendingChildren);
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

    public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        synchronized (pendingChildren) {
            // Acts only on the first AVAILABLE status; later calls find the latch at zero and do
            // nothing.
            if (readyLatch.getCount() != 0 && newStatus == GeneiousService.ServiceStatus.AVAILABLE) {
                // If the parent is already marked deleted, its pending children are discarded
                // instead of forwarded, but the latch still opens and the adder still unregisters.
                if (service instanceof CloudWorkspaceService && ((CloudWorkspaceService)service).isDeleted()) {
                    Logs.warning("The service " + ((CloudWorkspaceService) service).getFolderName()
                            + " was already disposed. Will not add its child services to the GeneiousServiceListener."
                    );
                } else {
                    for (GeneiousService pendingChild : pendingChildren) {
                        listener.childServiceAdded(pendingChild);
                    }
                }
                pendingChildren.clear();
                readyLatch.countDown();
                // Stops listening after the single flush; callers of awaitReady were released by
                // the countdown above.
                service.removeGeneiousServiceListener(this);
            }
        }
    }

    @Override
    public void childServiceAdded(GeneiousService service) {
    }

    public void setMessage(String message) {
    }

    @Override
    public void childServiceRemoved(GeneiousService service) {
    }


    private static boolean isDuplicateChild(GeneiousService service,
                                            List<? extends GeneiousService> list) {
        // Only cloud workspace services are checked for duplicates; any other service type is
        // always accepted.
        if (!(service instanceof CloudWorkspaceService)) {
            return false;
        }
        CloudWorkspaceService cloudChild = (CloudWorkspaceService) service;
        for (GeneiousService child : list) {
            // When either the candidate or the current list entry is a deleted service, the answer
            // is decided at that entry by identity alone, and the rest of the list is not checked.
            if (ServiceChecks.isDeletedService(cloudChild) || ServiceChecks.isDeletedService(child)) {
                return cloudChild == child;
            }
            // Otherwise, two cloud services with equal folder IDs count as duplicates.
            if (child instanceof CloudWorkspaceService
                    && ((CloudWorkspaceService) child).getCloudFolderId().equals(cloudChild.getCloudFolderId())) {
                return true;
            }
        }
        return false;
    }
}
