/*
 * Keeps documents in memory while reporting a population status: populateList does nothing,
 * interrupt marks the list INTERRUPTED, and setting POPULATED fires the completion listeners. Each
 * instance takes a sequence number that tags its creation and finalisation debug log lines.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import org.virion.jam.util.SimpleListenerManager;

/**
 * A MemoryDocumentList that provides trivial implementations of the LiveDocumentList interface:
 * populateList() does nothing, and completion listeners are fired when the status is set to POPULATED.
 */
public class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList {

    private LiveDocumentList.Status status = LiveDocumentList.Status.UNPOPULATED;
    private boolean interruptRequested = false;
    private final Object statusLock = new Object();
    /**
     * Shared by all instances: each construction takes the current value and advances it, so the
     * first list logs 1, the next 2, and so on.
     */
    private static long value = 1;
    private long hash = value++;

    public LiveMemoryDocumentList() {
        ActivityLog.debug("creating memory list ="+hash);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public String getFinalStatus() {
        return null;
    }

    public boolean getAppendFinalStatus() {
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        ActivityLog.debug("finalising memory list ="+hash);
        super.finalize();
    }

    @Override
    public void populateList() throws DatabaseServiceException {}

    public synchronized boolean isInterruptRequested() {
        return interruptRequested;
    }

    @Override
    public synchronized void interrupt() {
        // interrupt holds this object's monitor and setStatus then takes statusLock, so the flag
        // is always set before the status changes.
        interruptRequested = true;
        setStatus(LiveDocumentList.Status.INTERRUPTED);
    }

    public SimpleListenerManager completionListeners = new SimpleListenerManager();

    /**
     * Only POPULATED fires listeners, and it builds a new SimpleListenerManager from
     * completionListeners inside the lock. It then fires that one after leaving the lock, so
     * listener code runs without holding statusLock.
     */
    public void setStatus(LiveDocumentList.Status newStatus) {
        SimpleListenerManager completionListener = null;
        synchronized (statusLock) {
            status = newStatus;
            if (status == LiveDocumentList.Status.POPULATED)
                completionListener = new SimpleListenerManager(completionListeners);
        }
        if (completionListener != null)
            completionListener.fire();
    }

}
