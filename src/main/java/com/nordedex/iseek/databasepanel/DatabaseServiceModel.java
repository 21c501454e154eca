/*
 * Starts document retrievals against a database service and reports their progress through one
 * shared status provider. Both searches and downloads go through startRetrieval, which builds a
 * DatabaseServiceDocumentList, cancels the previously started task and hands a new
 * DocumentRetrievalTask to the TaskRunner. It returns the list at once while the task fills it in
 * the background. Only the latest task is kept in currentRetrieval, so starting a retrieval
 * cancels the one before it. Search queries also choose one of two ActivationListenerGroup
 * indicators, which the task activates when it ends.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.task.Task;
import com.nordedex.core.task.TaskRunner;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

public class DatabaseServiceModel {
    /**
     * Activated by the task when a BasicSearchQuery retrieval ends.
     */
    private final ActivationListenerGroup basicSearchIndicator;
    /**
     * Activated by the task when an AdvancedSearchQueryTerm or CompoundSearchQuery retrieval ends.
     */
    private final ActivationListenerGroup advancedSearchIndicator;
    private final DatabaseService service;
    private final List<WritableDatabaseService> writableServices;
    //to cancel previously started document retrieval tasks
    private Task currentRetrieval = null;
    /**
     * Passed to every list this model creates and fired by updateStatus, so listeners see the
     * status of whichever retrieval is running.
     */
    private StatusProvider statusProvider = new StatusProvider.Helper();

    public DatabaseServiceModel(
            DatabaseService service,
            List<WritableDatabaseService> writableServices) {
        this.service = service;
        this.writableServices = writableServices;
        basicSearchIndicator = new ActivationListenerGroup();
        advancedSearchIndicator = new ActivationListenerGroup();
    }

    public ActivationListenerGroup getBasicSearchIndicator() {
        return basicSearchIndicator;
    }

    public ActivationListenerGroup getAdvancedSearchIndicator() {
        return advancedSearchIndicator;
    }

    /**
     * Passes a null query, so isSearch is false, no indicator is chosen, the action is "Download"
     * and the status reads "Downloading...". The model's own writableServices are used, not a
     * caller-supplied list.
     */
    public LiveMemoryDocumentList retrieveDocuments(
            DatabaseService service, AnnotatedPluginDocument[] urns, DatabaseServiceModel.CompletionCallback callback) {
        return startRetrieval(service, writableServices, null, urns, callback);
    }


    private LiveMemoryDocumentList startRetrieval(
            DatabaseService service, List<WritableDatabaseService> writableServices, final Query query,
            final AnnotatedPluginDocument[] documents, final DatabaseServiceModel.CompletionCallback callback) {
        // With no service this returns null before the previous task is cancelled, so that task
        // keeps running.
        if (service == null) {
            return null;
        }
        final DatabaseServiceDocumentList list = new DatabaseServiceDocumentList(service, writableServices, query, new URN[0], documents, statusProvider);
        // Cancelling and dequeuing the old task before the new one starts keeps at most one
        // retrieval tracked by this model.
        if (currentRetrieval != null) {
            currentRetrieval.cancel();
            TaskRunner.removeFromQueue(currentRetrieval);
            currentRetrieval = null;
        }

        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean populated = new AtomicBoolean(false);
        // The task and its cancel-checker thread read the indicator through this reference. It
        // stays null when the query is null or of another type.
        final AtomicReference indicator = new AtomicReference(null);
        if (query instanceof BasicSearchQuery) {
            indicator.set(basicSearchIndicator);
        } else if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery) {
            indicator.set(advancedSearchIndicator);
        }
        // A browse query counts as a download. For example, a BasicSearchQuery whose isBrowse() is
        // true gets the action "Download" and the status "Downloading...", but still uses the
        // basic indicator.
        final boolean isSearch = query != null && !query.isBrowse();
        final boolean local = service instanceof WritableDatabaseService && ((WritableDatabaseService)service).isLocal();
        String action = isSearch ? "Search" : "Download";
        DocumentRetrievalTask populate = new DocumentRetrievalTask(
                this,
                this.service.getName(),
                action,
                Task.HIGH_PRIORITY,
                list,
                populated,
                service,
                action,
                local,
                callback,
                indicator,
                finished
        );
        // The task's constructor has already started its cancel-checker thread before the task is
        // handed to the runner.
        TaskRunner.runImmediately(populate);
        String statusMessage = "Downloading...";
        // Example: a search on a WritableDatabaseService whose isLocal() is true shows
        // "Loading...", and a search on any other service shows "Searching...".
        if (isSearch) {
            statusMessage = local ? "Loading..." : "Searching...";
        }
        // Code 1 marks a retrieval in progress. The task later reports 0 on success or cancel and
        // 2 on failure.
        updateStatus(1, statusMessage);
        currentRetrieval = populate;
        return list;
    }

    /**
     * Rejects any query type other than the three that select an indicator. Any exception from
     * startRetrieval is rethrown with only its message kept. A null service makes this return
     * null.
     */
    public LiveDocumentList search(Query query) throws DatabaseServiceModelException {
        if (!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery) && !(query instanceof BasicSearchQuery)) {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }
        try {
            return startRetrieval(
                    service,
                    writableServices,
                    query,
                    null,
                    null
            );
        } catch (Exception e) {
            throw new DatabaseServiceModelException(e.getMessage());
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Task threads call this as well as the UI code, so firing is routed through
     * ThreadUtilities.invokeNowOrLater rather than called directly.
     */
    final void updateStatus(final int status, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                statusProvider.fireStatusChanged(status, message);
            }
        });
    }



    /**
     * onCompleted receives true after both a normal finish and a user interrupt, and false only
     * when the retrieval failed.
     */
    public static abstract class CompletionCallback {
        /**
         * Called when the retrieval is complete
         * @param succeeded False if the retrieval failed, true otherwise
         */
        public abstract void onCompleted(boolean succeeded);
    }


}
