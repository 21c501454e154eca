/*
 * Runs a database retrieval on a new thread while the calling thread blocks until the retrieval
 * finishes, is cancelled or fails. The caller's callback is wrapped in
 * CancellableRetrieveCallback, which reports its own flag as the cancellation state and forwards
 * results to the original callback. A search-cancelled listener on the original callback sets that
 * flag and ends the wait. The worker and the waiting thread share a finished flag and an error
 * slot, and the error is rethrown on the caller's thread.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.util.SimpleListener;

public class DocumentRetriever {

    private DocumentRetriever() {

    }


    /**
     * Blocks until the retrieval completes. A DatabaseServiceException from the worker other than
     * DocumentRetrievalCanceledException is rethrown here, while a cancellation returns normally.
     */
    public static void retrieveWithCancel(
            final DatabaseService service, final Query query, final RetrieveCallback callback, final URN[] urns)
            throws DatabaseServiceException {
        final AtomicBoolean finished = new AtomicBoolean(false);
        final CancellableRetrieveCallback cancellableCallback = new CancellableRetrieveCallback(callback);
        final AtomicReference<DatabaseServiceException> error = new AtomicReference<DatabaseServiceException>(null);

        // Registered on the original callback so that a cancel from its user reaches the wrapper.
        // cancel() waits for any delegate call in progress to return before finished is set, so
        // the wait loop does not end in the middle of a forward.
        callback.addSearchCancelledListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                cancellableCallback.cancel();
                finished.set(true);
            }
        });

        Runnable work = new Runnable(){
            public void run() {
                try {
                    service.retrieve(query, cancellableCallback, urns);
                    finished.set(true);
                } catch (DatabaseServiceException e) {
                    // The service reports cancellation as this subtype, and it is treated as a
                    // normal end rather than an error.
                    if(e instanceof DocumentRetrievalCanceledException) {
                        finished.set(true);
                    }else {
                        e.printStackTrace();
                        // error is set but finished is not, so the waiting loop can only leave by
                        // rethrowing this exception.
                        error.set(e);
                    }
                }
            }
        };

        new Thread(work).start();
        // Polls instead of joining so that either the cancel listener or the worker can end the
        // wait. Each pass checks the error slot first.
        while(!finished.get()) {
            DatabaseServiceException serviceException = error.get();
            if(serviceException != null) {
                throw serviceException;
            }
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Forwards documents, property fields, status, warnings and final status to the wrapped
     * callback, and answers the cancellation query from its own cancelled flag. activeCalls counts
     * forwards in progress so that cancel() can wait for them to finish.
     */
    private static class CancellableRetrieveCallback extends RetrieveCallback {
        RetrieveCallback delegate;
        AtomicInteger activeCalls = new AtomicInteger(0);
        AtomicBoolean cancelled = new AtomicBoolean(false);


        public void cancel() {
            cancelled.set(true);
            // Waits with ThreadUtilities.sleep(50) until every forward in progress has returned.
            // It runs on the thread that fired the cancel listener, which blocks meanwhile.
            while(hasActiveCalls()) {
                ThreadUtilities.sleep(50);
            }
        }

        public boolean hasActiveCalls() {
            return activeCalls.get() > 0;
        }

        public CancellableRetrieveCallback(RetrieveCallback callback) {
            super(callback);
            this.delegate = callback;
        }

        @Override
        protected boolean _isCanceled() {
            return cancelled.get();
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            // The counter brackets the forward, so cancel() sees this call as active until the
            // delegate returns.
            activeCalls.incrementAndGet();
            delegate.add(document, searchResultProperties);
            activeCalls.decrementAndGet();
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            activeCalls.incrementAndGet();
            delegate.add(document, searchResultProperties);
            activeCalls.decrementAndGet();
        }

        @Override
        public void setPropertyFields(List<DocumentField> properties, DocumentField linkField) {
            // Skipped once cancelled, so no property fields reach the delegate after cancel.
            if(isCanceled()) {
                return;
            }
            activeCalls.incrementAndGet();
            delegate.setPropertyFields(properties, linkField);
            activeCalls.decrementAndGet();
        }

        @Override
        protected void _setStatus(String description, long completed, boolean isIndeterminate, long currentPosition, long start, long end) {
            // Status is forwarded even after cancellation and is not counted in activeCalls.
            delegate.setStatus(description, completed, isIndeterminate, currentPosition, start, end);
        }

        @Override
        public void issueWarning(String message, String title) {
            // Warnings are dropped once cancelled, and the final status below is dropped in the
            // same way.
            if(isCanceled()) {
                return;
            }
            delegate.issueWarning(message, title);
        }

        @Override
        public void setFinalStatus(String message, boolean sendUserNotification) {
            if(isCanceled()) {
                return;
            }            
            delegate.setFinalStatus(message, sendUserNotification);
        }

    }


}
