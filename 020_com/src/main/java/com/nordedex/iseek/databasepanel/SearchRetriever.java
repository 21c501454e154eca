/*
 * Runs database retrievals, either query searches or downloads of given documents, as prioritized
 * background tasks, one at a time per retriever. Each call returns a DatabaseDocumentList at once,
 * while the task populates it and a separate thread polls it for cancellation. Progress and
 * outcome are sent as status messages through one shared StatusProvider. When a retrieval ends or
 * fails, the basic or advanced listener list matching the query type is notified; on cancellation
 * the polling thread notifies it. An optional callback reports success.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.PopulatableDocumentList;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

import unnamed.PrioritizedTask;
import unnamed.TaskScheduler;

public class SearchRetriever {
    private final ListenerList basicResults;
    private final ListenerList advancedResults;
    private final DatabaseService service;
    private final List<WritableDatabaseService> writableServices;
    /**
     * The task started most recently; each new retrieval cancels it and takes its place.
     */
    private PrioritizedTask currentTask = null;
    private StatusProvider statusProvider = new StatusProvider.Helper();

    public SearchRetriever(DatabaseService service, List<WritableDatabaseService> writableServices) {
        this.service = service;
        this.writableServices = writableServices;
        this.basicResults = new ListenerList();
        this.advancedResults = new ListenerList();
    }

    public ListenerList getBasicResults() {
        return basicResults;
    }

    public ListenerList getAdvancedResults() {
        return advancedResults;
    }

    /**
     * With no query, the task is labelled a download and no listener list is notified.
     */
    public PopulatableDocumentList retrieve(DatabaseService service, AnnotatedPluginDocument[] toImport,
                                         final RetrieveCallback2 callback) {
        return startRetrieval(service, this.writableServices, null, toImport, callback);
    }

    /**
     * Returns null without starting anything when service is null; otherwise the list is returned
     * while still being populated.
     */
    private PopulatableDocumentList startRetrieval(DatabaseService service, List<WritableDatabaseService> writableServices, Query query, AnnotatedPluginDocument[] toImport, final RetrieveCallback2 callback) {
        if (service == null) {
            return null;
        }

        final DatabaseDocumentList documentList = new DatabaseDocumentList(service, writableServices, query, new URN[0], toImport, statusProvider);
        // Starting a new retrieval cancels and unregisters the previous task.
        if (currentTask != null) {
            currentTask.cancel();
            TaskScheduler.unregister(currentTask);
        }

        // finished is shared with the cancel-checker thread and stops its polling loop.
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicReference<ListenerList> resultsRef = new AtomicReference<ListenerList>(null);
        // Any other query type, or no query, leaves resultsRef null.
        if (query instanceof BasicSearchQuery) {
            resultsRef.set(basicResults);
        } else if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery) {
            resultsRef.set(advancedResults);
        }



        // A query counts as a search unless it is a browse. local only changes the status wording.
        final boolean searchTask = query != null && !query.isBrowse();
        final boolean local = service instanceof WritableDatabaseService && ((WritableDatabaseService) service).isLocal();
        final String label = searchTask ? "Search" : "Download";
        // The task is named after this retriever's own service, not the service parameter.
        PrioritizedTask retrieveTask = new PrioritizedTask(this.service.getName(), label, PrioritizedTask.NORMAL) {
            // Polls every 100 ms until finished is set. When the list is cancelled, it reports how
            // many results arrived, notifies the listener list and sets finished, because the
            // task's cancelled branch does neither. Interruptions just continue the loop.
            Runnable cancelChecker = new Runnable() {
                public void run() {
                    while (!finished.get()) {
                        if (documentList.isCancelled()) {
                            fireStatus(0, label + " canceled - Retrieved " + documentList.size() + " results");
                            if (resultsRef.get() != null) {
                                resultsRef.get().notifyListeners();
                            }
                            finished.set(true);
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            //go around again
                        }
                    }
                }
            };

            Thread cancelCheckerThread = new Thread(cancelChecker, "Retrieve Cancel Checker");

            {
                // The checker thread starts when the task object is constructed, before the
                // scheduler runs it.
                cancelCheckerThread.start();
            }

            @Override
            protected Result execute() {
                System.currentTimeMillis();
                boolean failed = false;
                try {
                    documentList.populate();
                    succeeded.set(true);
                } catch (final DatabaseServiceException ex) {
                    succeeded.set(true);
                    if (!documentList.isCancelled()) {
                        //don't show an error if there was an error cancelling the task
                        ex.printStackTrace();
                        String message = label + " failed - " + ex.getUserMessage();
                        if (ex.isNetworkConnectionError()) {
                            message += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection or the database server is temporarily unavailable. Proxy server settings are available in the preferences under \"General\".";
                        }
                        String additionalInfo = ex.getMessage();
                        if (additionalInfo != null && !additionalInfo.equals(ex.getUserMessage())) {
                            message += "\n\nAdditional information: " + additionalInfo;
                        }
                        Dialogs.showMessageDialog(ErrorReporter.formatMessage(message), label + " Failed", null, Dialogs.DialogIcon.ERROR);
                        failed = true;
                    }
                } finally {
                    // Clears the busy flag on every exit from populate, including other
                    // exceptions.
                    PrivateServices.setBusy(false);
                }


                String status = "";
                // Local services get no "completed" prefix.
                if (!local) {
                    status = label + " completed";
                }

                // Cancellation is checked first, so a cancelled list is reported as cancelled even
                // if populate also threw. The callback then still receives true.
                Result result = COMPLETED;
                if (documentList.isCancelled()) {
                    result = CANCELLED;
                    documentList.setStatus(DocumentList.Status.INTERRUPTED);
                    if(callback != null) {
                        callback.onComplete(true);
                    }
                } else if (failed) {
                    result = FAILED;
                    fireStatus(2, label + " failed");
                    if (resultsRef.get() != null) {
                        resultsRef.get().notifyListeners();
                    }
                    documentList.setStatus(DocumentList.Status.INTERRUPTED);
                    finished.set(true);
                    if(callback != null) {
                        callback.onComplete(false);
                    }
                } else {
                    // A final status S that is a success is appended, giving "Search completed S"
                    // for a remote search; a status that is not a success replaces the text.
                    if (documentList.getFinalStatus() != null) {
                        if (documentList.isFinalSuccess()) {
                            status += " " + documentList.getFinalStatus();
                        } else {
                            status = documentList.getFinalStatus();
                        }
                    }
                    fireStatus(0, status);
                    if (resultsRef.get() != null) {
                        resultsRef.get().notifyListeners();
                    }
                    documentList.setStatus(DocumentList.Status.POPULATED);
                    finished.set(true);
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                }
                return result;
            }
        };
        // The "...ing" status below is fired after scheduling. The task later fires level 0 on
        // completion or cancellation and level 2 on failure.
        TaskScheduler.runImmediately(retrieveTask);

        String label1;
        if (searchTask) {
            label1 = local ? "Loading..." : "Searching...";
        } else {
            label1 = "Downloading...";
        }
        fireStatus(1, label1);
        currentTask = retrieveTask;
        return documentList;
    }

    /**
     * Only basic, advanced-term and compound queries are accepted. An exception while starting is
     * rewrapped with its message only; errors during population are handled inside the task.
     */
    public DocumentList search(Query query) throws DatabaseServiceModelException {
        if (!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery) && !(query instanceof BasicSearchQuery)) {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }
        try {
            return startRetrieval(service, this.writableServices, query, null, null);
        } catch (Exception ex) {
            throw new DatabaseServiceModelException(ex.getMessage());
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Every status change reaches the StatusProvider through ThreadUtilities.invokeNowOrLater,
     * whether it comes from the task thread or from the caller.
     */
    final void fireStatus(final int status, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(status, message);
            }
        });
    }

    public abstract static class RetrieveCallback2 {
        public abstract void onComplete(boolean success);
    }


}
