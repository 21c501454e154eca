/*
 * Runs one retrieval at a time against a database service: either a search from a Query or a
 * download of given documents. Each call builds a DatabaseResultList, stops the previous task, and
 * picks which SearchModel to notify from the query type. It then starts a SearchTask that fills
 * the list and returns the list at once, so the list fills as the task runs. Status text reaches
 * the shared StatusProvider on the UI thread, and currentTask is the only state kept between
 * calls.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

import unnamed.Task;
import unnamed.TaskRunner;

/**
 * Runs searches and downloads against a database service and reports their
 * progress through a StatusProvider.
 */
public class DatabaseSearcher {

    static enum OriginatingService {ADVANCED, BASIC, SUMMARY}

    /**
     * basicModel is notified for BasicSearchQuery, and advancedModel for AdvancedSearchQueryTerm
     * and CompoundSearchQuery; downloads notify neither.
     */
    private final SearchModel basicModel;
    private final SearchModel advancedModel;

    /**
     * Holds the most recently started task; the next startRetrieval call interrupts and stops it
     * before replacing it.
     */
    private Task currentTask = null;

    private StatusProvider statusProvider = new StatusProvider.Helper();

    /**
     * Gives every task its name and is the service search queries, while downloadDocuments may
     * target a different service.
     */
    private final DatabaseService databaseService;

    /**
     * @param databaseService The DatabaseService whose name labels the tasks and which {@link #search(Query)} queries.
     */
    public DatabaseSearcher(DatabaseService databaseService) {
        this.databaseService = databaseService;
        basicModel = new SearchModel();
        advancedModel = new SearchModel();

    }

    // ############### SEARCH LISTENERS

    public SearchModel getBasicSearchListeners() {
        return basicModel;
    }

    public SearchModel getAdvancedSearchListeners() {
        return advancedModel;
    }

    /**
     * Passes a null query, so the task is labelled "Download" and no SearchModel is notified.
     */
    public LiveMemoryDocumentList downloadDocuments(DatabaseService service,
                                                    AnnotatedPluginDocument[] documents,
                                                    SearchCallback callback) {
        return startRetrieval(service, null, documents, callback);
    }

    /**
     * SearchTask calls onComplete with true on success or interruption and false on an error.
     */
    public abstract static class SearchCallback {

        public abstract void onComplete(boolean success);
    }

    private LiveMemoryDocumentList startRetrieval(final DatabaseService service, final Query query, final AnnotatedPluginDocument[] documents, SearchCallback callback) {

        // A null service starts nothing and yields null rather than an empty list.
        if (service == null) return null;

        final DatabaseResultList results = new DatabaseResultList(service, query, new URN[0], documents, statusProvider);

        // Stopping the earlier task first keeps a single retrieval feeding status and models at
        // any time.
        if (currentTask != null) {
            currentTask.requestInterrupt();
            TaskRunner.stopTask(currentTask);
        }

        // Shared between the task and its cancel checker; whichever finishes first sets it, and
        // that ends the checker's polling.
        final AtomicBoolean done = new AtomicBoolean(false);

        final AtomicBoolean populated = new AtomicBoolean(false);
        // Stays null for downloads, so neither model fires for them.
        final AtomicReference modelRef = new AtomicReference(null);

        if (query instanceof BasicSearchQuery) {
            modelRef.set(basicModel);
        } else if (query instanceof AdvancedSearchQueryTerm ||
                query instanceof CompoundSearchQuery) {
            modelRef.set(advancedModel);
        }

        // Browse queries count as downloads for labels and status text.
        final boolean isSearch = query != null && !query.isBrowse();
        boolean l = false;
        if (service instanceof WritableDatabaseService) {
            l = ((WritableDatabaseService) service).isLocal();
        }
        // Only a local writable service counts as returning immediately; SearchTask gets this as
        // its local flag.
        final boolean returnImmediately = l;
        final String action = (isSearch ? "Search" : "Download");
        // The action string serves as both the task description and the action word in its
        // messages.
        Task retrieverTask = new SearchTask(this, databaseService.getName(), action, Task.HIGH, results, populated, action, returnImmediately, callback, modelRef, done);

        TaskRunner.runImmediately(retrieverTask);

        // A non-browse query gives "Loading..." for a local writable service or "Searching..."
        // otherwise; downloads and browses show "Downloading...".
        String statusMessage = "Downloading...";
        if (isSearch) {
            statusMessage = returnImmediately ? "Loading..." : "Searching...";
        }

        fireStatus(1, statusMessage);
        // Set after the task is already running, so a concurrent call could still see the older
        // task.
        currentTask = retrieverTask;

        return results;
    }

    public LiveDocumentList search(Query query) throws DatabaseServiceModelException {

        // Only the three query types that select a SearchModel are accepted.
        if (!(query instanceof AdvancedSearchQueryTerm) &&
                !(query instanceof CompoundSearchQuery) &&
                !(query instanceof BasicSearchQuery)) {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }

        try {
            return startRetrieval(databaseService, query, null, null);
        } catch (Exception e) {
            throw new DatabaseServiceModelException(e.getMessage());
        }
    }

    /**
     * @return A reference to the StatusProvider in use.
     */
    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Posts to the UI thread; callers pass 1 on start, 0 on completion or cancel, and 2 on
     * failure.
     */
    final void fireStatus(final int status, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(status, message);
            }
        });
    }

}
