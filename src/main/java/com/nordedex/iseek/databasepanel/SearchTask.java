/*
 * Fills a result list on the task runner and reports the outcome through the searcher's status,
 * the chosen SearchModel and the callback. The constructor starts a thread that polls every 100 ms
 * for an interrupt request on the results and reports a cancel if one comes before done is set.
 * performTask populates the list, shows a dialog for failures not caused by interruption, and then
 * returns COMPLETED, INTERRUPTED or FAILED.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Task;

class SearchTask extends Task {
    final LiveMemoryDocumentList results;
    final AtomicBoolean populated;
    final String action;
    final boolean local;
    final DatabaseSearcher.SearchCallback callback;
    final AtomicReference modelRef;
    final AtomicBoolean done;
    final DatabaseSearcher searcher;

    SearchTask(DatabaseSearcher searcher, String name, String description, TaskPriority priority, LiveMemoryDocumentList results, AtomicBoolean populated, String action, boolean local, DatabaseSearcher.SearchCallback callback, AtomicReference modelRef, AtomicBoolean done) {
        super(name, description, priority);
        this.searcher = searcher;
        this.results = results;
        this.populated = populated;
        this.action = action;
        this.local = local;
        this.callback = callback;
        this.modelRef = modelRef;
        this.done = done;
        // Field initializers run after super and before this line, so checkerThread already exists
        // here.
        checkerThread.start();
    }

    Runnable cancelCheck = new Runnable() {
        public void run() {
            while (true) {
                // Exits quietly once performTask has set done; breaking out instead means an
                // interrupt came first.
                if (done.get()) return;
                if (results.isInterruptRequested()) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            // Results interrupted
            searcher.fireStatus(0, action + " canceled - Retrieved " + results.size() + " results");
            if (modelRef.get() != null) ((SearchModel) modelRef.get()).fireChanged();
            done.set(true);
        }
    };

    Thread checkerThread = new Thread(cancelCheck, "Retrieve Cancel Checker");

    @Override
    protected Result performTask() {
        long time = System.currentTimeMillis();
        boolean errored = false;
        try {
            results.populateList();
            // populated becomes true on both success and failure.
            populated.set(true);
        } catch (DatabaseServiceException e) {
            populated.set(true);
            // A failure caused by the user's interrupt shows no dialog and ends in the INTERRUPTED
            // branch.
            if (results.isInterruptRequested()) {
                //ignore
            } else {
                e.printStackTrace();

                String message = action + " failed - " + e.getUserMessage();
                if (e.isNetworkConnectionError()) {
                    message += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection " +
                            "or the database server is temporarily unavailable. Proxy server settings are " +
                            "available in the preferences under \"General\".";
                }

                String cause = e.getMessage();
                // The raw message is appended only when it adds something, for example when
                // getMessage differs from getUserMessage.
                if (cause != null && !cause.equals(e.getUserMessage())) {
                    message = message + "\n\nAdditional information: " + cause;
                }
                Dialogs.showMessageDialog(message, action + " Failed", null, Dialogs.DialogIcon.ERROR);
                errored = true;
            }
        }
        String message = "";
        // Local retrievals start with an empty message, so they report only a final status, if
        // any.
        if (!local) message = action + " completed";

        // Completed or interrupted successfully
        Result result = COMPLETED;
        // This branch fires no status, touches no model and leaves done unset; the checker thread
        // reports the cancel.
        if (results.isInterruptRequested()) {
            // Results interrupted
            result = INTERRUPTED;
            results.setStatus(LiveDocumentList.Status.INTERRUPTED);
            if (callback != null) {
                callback.onComplete(true);
            }

        } else if (errored) {
            result = FAILED;
            searcher.fireStatus(2, action+" failed");
            if (modelRef.get() != null) ((SearchModel) modelRef.get()).fireChanged();
            results.setStatus(LiveDocumentList.Status.INTERRUPTED);
            done.set(true);
            if (callback != null) {
                callback.onComplete(false);
            }
        } else {
            // Full success
            if (results.getFinalStatus() != null) {
                // With "Search completed" and a final status of "N found", appending gives "Search
                // completed N found"; otherwise the final status replaces the message.
                if (results.getAppendFinalStatus()) {
                    message += " " + results.getFinalStatus();
                } else {
                    message = results.getFinalStatus();
                }
            }
            searcher.fireStatus(0, message);
            if (modelRef.get() != null) ((SearchModel) modelRef.get()).fireChanged();
            results.setStatus(LiveDocumentList.Status.POPULATED);
            // Setting done stops the checker thread, which is why it happens after the final
            // status is fired.
            done.set(true);
            if (callback != null) {
                callback.onComplete(true);
            }
        }
        return result;
    }
}
