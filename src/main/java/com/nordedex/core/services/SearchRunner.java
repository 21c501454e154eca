package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a database search that can be abandoned: the search runs on its own thread and the caller
 * stops waiting as soon as the callback is cancelled.
 */
public class SearchRunner {

    private SearchRunner() {
    }

    /**
     * Searches the service, blocking until the search finishes or the callback is cancelled.
     *
     * @param urnsToNotRetrieve documents already held, which the service may leave out
     */
    public static void search(final DatabaseService service, final Query query, final RetrieveCallback callback, final URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicReference<DatabaseServiceException> error = new AtomicReference<DatabaseServiceException>();
        Thread thread = new Thread(() -> {
            try {
                service.retrieve(query, callback, urnsToNotRetrieve);
            } catch (DatabaseServiceException e) {
                error.set(e);
            } finally {
                finished.set(true);
            }
        }, "Search " + service.getName());
        thread.start();
        while (!finished.get() && !callback.isCanceled()) {
            try {
                thread.join(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (error.get() != null) {
            throw error.get();
        }
    }
}
