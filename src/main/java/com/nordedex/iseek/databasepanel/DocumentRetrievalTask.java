/*
 * Fills a LiveMemoryDocumentList on a task thread and turns the outcome into list status, model
 * status messages, indicator activation and a completion callback. A second thread, started in the
 * constructor, checks every 100 ms whether the list has an interrupt request. When it finds one,
 * it posts a "canceled" status, activates the indicator and sets the shared finished flag, which
 * also ends its own loop. getFinalState sets finished itself after a failure or a normal finish,
 * but not after an interrupt, leaving that case to the checker thread. The outcome is mapped to
 * the task state COMPLETED, INTERRUPTED or FAILED.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.task.Task;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class DocumentRetrievalTask extends Task {
    /**
     * The loop stops as soon as finished is set, either by the task or by this checker. An
     * InterruptedException during the sleep is ignored, so the loop carries on polling.
     */
    Runnable cancelChecker = new Runnable() {
        public void run() {
            while (!finished.get()) {

                if (list.isInterruptRequested()) {
                    //user hit cancel on the retrieve operation
                    owner.updateStatus(0, action + " canceled - Retrieved " + list.size() + " results");
                    if (indicator.get() != null) {
                        ((ActivationListenerGroup) indicator.get()).activateAll();
                    }

                    finished.set(true);
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    //ignore
                }
            }
        }
    };


    /**
     * Created when the fields are initialised but started only at the end of the constructor.
     */
    Thread cancelCheckerThread = new Thread(cancelChecker, "Retrieve Cancel Checker");
    final LiveMemoryDocumentList list;
    final AtomicBoolean populated;
    final DatabaseService databaseService;
    final String action;
    final boolean local;
    final DatabaseServiceModel.CompletionCallback callback;
    final AtomicReference indicator;
    final AtomicBoolean finished;
    final DatabaseServiceModel owner;

    /**
     * Constructor
     *
     * @param displayName      The name of the Database Service
     * @param description      Description of the operation
     * @param priority         Priority of the operation
     * @param list             The list of documents retrieved
     * @param populated        Set once populating the list has ended
     * @param databaseService  The Service the documents have been retrieved from.
     * @param action           Search or Download (used in status messages)
     * @param local            Whether the operation is taking place locally
     * @param callback         An object whose method would be invoked when the download finishes
     * @param indicator        An object used to indicate to any interested parties that something has changed
     * @param finished         An object used to signal that the operation is complete
     * @param owner            The model that created this Document Retrieval Task
     */
    DocumentRetrievalTask(
            DatabaseServiceModel owner,
            String displayName,
            String description,
            TaskPriority priority,
            LiveMemoryDocumentList list,
            AtomicBoolean populated,
            DatabaseService databaseService,
            String action,
            boolean local,
            DatabaseServiceModel.CompletionCallback callback,
            AtomicReference indicator,
            AtomicBoolean finished) {
        super(displayName, description, priority);
        this.owner = owner;
        this.list = list;
        this.populated = populated;
        this.databaseService = databaseService;
        this.action = action;
        this.local = local;
        this.callback = callback;
        this.indicator = indicator;
        this.finished = finished;
        // Starting the thread last ensures every field the checker reads has already been
        // assigned.
        cancelCheckerThread.start();
    }

    @Override
    protected TaskState getFinalState() {
        System.currentTimeMillis();

        boolean failed = false;
        try {
            // populateList blocks until the list is filled. populated is set after both success
            // and a DatabaseServiceException. Any other exception skips the status handling below
            // and propagates once the finally block has run.
            list.populateList();

            populated.set(true);
        } catch (DatabaseServiceException e) {
            populated.set(true);
            // Errors are reported only when the user did not interrupt and the service is not
            // shutting down. Otherwise failed stays false and the interrupted or completed branch
            // handles the outcome.
            if (!list.isInterruptRequested() && !databaseService.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                String message = action + " failed - " + e.getUserMessage();
                // A network error gets extra guidance about proxy settings and connectivity
                // appended to the message.
                if (e.isNetworkConnectionError()) {
                    message += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection " +
                                "or the database server is temporarily unavailable. " +
                                "Proxy server settings are available in the preferences under \"General\".";
                }

                String exceptionMessage = e.getMessage();
                // The raw exception message is added only when it differs from the user message,
                // for example a user message "Server error" with a message "HTTP 503".
                if (exceptionMessage != null && !exceptionMessage.equals(e.getUserMessage())) {
                    message += "\n\nAdditional information: " + exceptionMessage;
                }
                Throwable cause = e.getCause();
                // Falls back to the exception itself, so the rebuilt exception always carries a
                // cause.
                if (cause == null) {
                    cause = e;
                }
                DatabaseServiceException exception = new DatabaseServiceException(cause, message, e.isNetworkConnectionError());
                // A message equal to "canceled" in any case suppresses the dialog, but the
                // retrieval is still counted as failed.
                if (exceptionMessage == null || !exceptionMessage.equalsIgnoreCase("canceled")) {
                    ErrorUtilities.showError(exception, action + " Failed", Dialogs.DialogIcon.ERROR);
                }
                failed = true;
            }

        } finally {
            // Runs whatever the outcome, including exceptions that propagate.
            ClipboardAccess.setActive(false);

        }

        // A local operation starts with an empty status, and any other starts with, for example,
        // "Search completed".
        String status = "";

        if (!local) {
            status = action + " completed";
        }

        TaskState webOperationStep = COMPLETED;

        // An interrupt is checked first and reported to the callback as success. The canceled
        // status and the indicator are left to the checker thread.
        if (list.isInterruptRequested()) {
            webOperationStep = INTERRUPTED;
            list.setStatus(LiveDocumentList.Status.INTERRUPTED);
            if (callback != null) {
                callback.onCompleted(true);
            }

        } else if (failed) {
            webOperationStep = FAILED;
            // Code 2 marks failure. The list is marked INTERRUPTED rather than POPULATED.
            owner.updateStatus(2, action + " failed");
            if (indicator.get() != null) {
                ((ActivationListenerGroup) indicator.get()).activateAll();
            }
            list.setStatus(LiveDocumentList.Status.INTERRUPTED);
            finished.set(true);
            if (callback != null) {
                callback.onCompleted(false);
            }

        } else {
            // When a final status exists it is either appended or used alone. Example: a non-local
            // search whose final status is "(5 found)" and appended gives "Search completed (5
            // found)".
            if (list.getFinalStatus() != null) {
                if (list.getAppendFinalStatus()) {
                    status += " " + list.getFinalStatus();
                } else {
                    status = list.getFinalStatus();
                }
            } else {
                // With no final status, an empty writable service that is not read-only replaces
                // the status with a grey hint to drop files for import.
                if (databaseService instanceof WritableDatabaseService) {
                    WritableDatabaseService service = (WritableDatabaseService) databaseService;
                    int i = service.getDocumentCount(false);
                    if(0 == i) {
                        if (!service.isReadOnly()) {
                            status = "<span style=\"color: #888888;\">Drop files here to import</span>";
                        }
                    }
                }
            }
            owner.updateStatus(0, status);
            if (indicator.get() != null) {
                ((ActivationListenerGroup) indicator.get()).activateAll();
            }
            // The list is marked POPULATED before finished is set and the callback runs, so the
            // callback sees the final list status.
            list.setStatus(LiveDocumentList.Status.POPULATED);
            finished.set(true);
            if (callback != null) {
                callback.onCompleted(true);
            }
        }

        return webOperationStep;
    }
}
