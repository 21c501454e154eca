package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
* Minimal LiveDocumentList implementation, just gives default values of unpopulated and yet to start to clients
* which allows plugins to ignore the extra methods if they do not wish to do anything fancy
*/
public class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList {

    /**
     * Status is set under statusLock, but getStatus reads it without that lock.
     */
    private Status status = Status.UNPOPULATED;
    private boolean interruptRequested = false;
    private long predictedSize = -1;

    private final Object statusLock = new Object();

    /**
     * Shared counter for log ids; it is not synchronized, so concurrent construction may repeat an
     * id.
     */
    private static long value = 1;
    private long hash; // identifies this list in log messages

    public LiveMemoryDocumentList() {
        hash = value++;
        Logs.fine("creating memory list ="+hash);
    }
    /**
     * returns the current download status
     */
    public Status getStatus() {
        return status;
    }

    public String getFinalStatus() {
        return null;
    }

    public boolean getAppendFinalStatus() {
        return false;
    }

    /**
     * @return "" as there is nothing more to say about the status by default
     */
    public String getAdditionalStatusMessage() {
        return "";
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logs.fine("finalising memory list ="+hash);
    }

    /**
     * Does nothing by default.
     */
    public void populateList() throws DatabaseServiceException { //noop as the download status is made up by default
    }

    /**
     * returns a the predicted size of the predicted Document List, should return -1 if the prediction is unknown.
     */
    public long getPredictedPopulatedSize() {
        return predictedSize;
    }

    /**
     * @return -1 as the time is not known.
     */
    public long getPredictedTimeToPopulate() {
        return -1;
    }

    /**
     * @return True if this document list has been instructed to stop populating at the first opportunity
     */
    public synchronized boolean isInterruptRequested() {
        return interruptRequested;
    }

    /**
     * Asks this document list  to stop populating at the first suitable opportunity
     */
    public synchronized void interrupt() {
        // Holds the instance monitor while setStatus takes statusLock; completion listeners are
        // not fired because the status is INTERRUPTED.
        interruptRequested = true;
        setStatus(Status.INTERRUPTED);
    }

    public void addCompletionListener(SimpleListener listener) {
        boolean callback;
        synchronized(statusLock) {
            // The check and the add happen under one lock so a listener either sees POPULATED now
            // or is fired later by setStatus, never missed.
            callback = status == Status.POPULATED;
            completionListeners.add(listener);
        }
        if (callback) {
            // Called outside the lock so the listener cannot deadlock against setStatus.
            listener.objectChanged();
        }
    }

    public void removeCompletionListener(SimpleListener listener) {
        completionListeners.remove(listener);
    }

    public SimpleListenerManager completionListeners = new SimpleListenerManager();

    public void setStatus(Status status) {
        SimpleListenerManager complete = null;
        synchronized (statusLock) {
            this.status = status;
            if (status == Status.POPULATED) {
                // Listeners are copied under the lock and fired outside it, so listeners added or
                // removed during firing do not affect this round.
                complete = new SimpleListenerManager(completionListeners);
            }

        }
        if (complete != null) {
            complete.fire();
       }
    }


    public void setPredictedPopulatedSize(long predictedSize) {
        this.predictedSize = predictedSize;
    }
}
