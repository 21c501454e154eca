/*
 * Keeps a memory-backed document list together with a population status, an interrupt flag, a
 * predicted size and a set of completion listeners. populateList does nothing here, so whatever
 * fills the list must call setStatus itself. Moving the status to POPULATED fires every completion
 * listener registered so far, outside the status lock. A listener added once the list is already
 * POPULATED is fired straight away by addCompletionListener. Each instance takes a sequence number
 * from a static counter, and that number is used only in log messages.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList {
    private LiveDocumentList.Status status;
    private boolean interruptRequested;
    private long predictedSize;
    private final Object statusLock;
    /**
     * Next sequence number to hand out. Each constructor takes the current value and then advances
     * it, so the first list created logs as 1.
     */
    private static long value = 1;
    private long hash;

    public LiveMemoryDocumentList() {
        super();
        status = LiveDocumentList.Status.UNPOPULATED;
        interruptRequested = false;
        predictedSize = -1;
        statusLock = new Object();
        hash = value++;
        Logs.logFine("creating memory list =" + hash);
    }

    public LiveDocumentList.Status getStatus() {
        return status;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Logs.logFine("finalising memory list =" + hash);
    }

    /**
     * Does nothing by default.
     * Override this method if you want to check {@link #isInterruptRequested()} and stop doing work
     * when an interrupt has been requested.
     */
    public void populateList() throws DocumentRetrieverException {

    }

    public long getPredictedPopulatedSize() {
        return predictedSize;
    }

    public long getPredictedTimeToPopulate() {
        return -1;
    }

    public synchronized boolean isInterruptRequested() {
        return interruptRequested;
    }

    public synchronized void interrupt() {
        interruptRequested = true;
        // Setting INTERRUPTED never fires completion listeners, because setStatus fires them only
        // for POPULATED.
        setStatus(LiveDocumentList.Status.INTERRUPTED);
    }

    public void addCompletionListener(SimpleListener listener) {
        boolean fireNow;
        synchronized (statusLock) { // Don't want to invoke status listeners while holding lock
            // The status check and the registration happen under the same lock that setStatus
            // uses. A listener therefore either sees POPULATED here and is fired below, or is
            // already in the set that setStatus copies, so it is never missed or fired twice.
            fireNow = status == LiveDocumentList.Status.POPULATED;
            completionListeners.add(listener);
        }
        if (fireNow) {
            listener.objectChanged();
        }
    }

    public void removeCompletionListener(SimpleListener listener) {
        completionListeners.remove(listener);
    }

    public String getAdditionalStatusMessage() {
        return "";
    }

    public SimpleListenerManager completionListeners = new SimpleListenerManager();

    public void setStatus(LiveDocumentList.Status status) {
        SimpleListenerManager listenersToInvoke = null;
        synchronized (statusLock) {
            this.status = status;
            if (status == LiveDocumentList.Status.POPULATED) {
                // Clone the listeners so we can fire outside the scope of the synchronized block
                listenersToInvoke = new SimpleListenerManager(completionListeners);
            }
        }
        if (listenersToInvoke != null) {
            // Fires the copy taken under the lock, so listeners run without statusLock held, and
            // adds or removes they make do not change who is notified in this round.
            listenersToInvoke.fire();
        }
    }

    public void setPredictedPopulatedSize(long size) {
        predictedSize = size;
    }
}
