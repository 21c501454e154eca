/*
 * Runs one global search at a time. Each query or option change schedules searchRunnable, which
 * cancels the previous SearchTask and ViewerSearch and starts new ones. SearchTask queries
 * databases on worker threads and passes each finished subtask back through CallSoon to
 * finishTask. finishTask counts the local and network subtasks still pending, and the manager
 * turns that count into the primary status. ViewerSearch looks for matches inside the open
 * document viewer on its own thread and drives the secondary status. Every notification rebuilds
 * the whole result list from recent history, services, viewer matches and menu actions, merges it
 * with task results, rejects duplicate keys and sorts it by relevance.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SearchIndexCorruptOrMissingException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.Utils;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

/**
 * Coordinates parallel execution of various types of search
 */
final class GlobalSearchManager2 {

    /**
     * The primary status follows the database search and the secondary status follows the viewer
     * search; both start as a results status with no manager attached.
     */
    private SearchStatus primaryStatus = SearchStatus.fromResults(null);
    private SearchStatus secondaryStatus = SearchStatus.fromResults(null);
    /**
     * Replaced by a new task on each non-empty search, and set to null for an empty query or by
     * clear().
     */
    private SearchTask task = null;
    @Nullable
    private ViewerSearch documentSearcher = null;
    private final SearchSettings options = new SearchSettings();

    private String query = "";
    private String[] queryWords = new String[0]; // Will be the query split into words

    /**
     * These three flags are reset at the start of every search and by clear(), and during a search
     * they are only ever OR-ed towards true by the task's status listener.
     */
    private boolean incomplete = false;
    private boolean searchingLocal = false;
    private boolean searchingShared = false;
    /**
     * Display names of services whose search hit a recoverable network error; the task listener
     * replaces the whole list with the copy each task update carries.
     */
    private List<String> inProgressServices = new ArrayList<>();

    /**
     * Set by resetStartTime before every search; elapsed times on document results are measured
     * from it.
     */
    private long startTime;
    /**
     * These counts come from the latest buildResults call and are exposed by the getters below.
     */
    private int documentResultCount = 0;
    private int serviceResultCount = 0;
    private int viewerResultCount = 0;
    private int actionResultCount = 0;

    private final List<Consumer<SearchResults>> resultsListeners = new ArrayList<>();
    private final List<Consumer<SearchStatus>> statusListeners = new ArrayList<>();

    /**
     * Runs on the event thread, either queued by scheduleSearch or called directly by searchNow.
     * resetState cancels the old task before a new one starts, so results the old workers report
     * later stop at the old task's cancelled token and never reach listeners.
     */
    private final Runnable searchRunnable = () -> {
        resetState(); //cancel, clear lists
        resetStartTime();
        inProgressServices.clear();

        searchingLocal = false;
        incomplete = false;
        searchingShared = false;

        // An empty query starts no task; the results then come from recent history alone, each
        // with score 1.
        if (query.isEmpty()) {
            task = null;
            setPrimaryStatus(SearchStatus.fromResults(this));
        } else {
            startSearch();
        }

        // Results are published at once, so listeners see the history-based items before any
        // worker reports back.
        notifyResults();
    };

    private void startSearch() {
        Utils.assertIsDispatchThread();
        // Both statuses read "Searching..." until the task or the viewer search reports back.
        setPrimaryStatus(SearchStatus.fromCancelled(this, "Searching..."));
        setSecondaryStatus(SearchStatus.fromCancelled(this, "Searching..."));
        task = new SearchTask();
        // The task calls this whenever notifyStatusChanged fires, possibly from a worker thread.
        // The three flags receive, in order, the task's special-symbols, corrupt-index and
        // indexing-pending flags, and each stays true once set.
        task.addStatusListener((nameSearchRunning, indexIncomplete, indexing) -> {
            this.searchingLocal |= nameSearchRunning;
            this.incomplete |= indexIncomplete;
            this.searchingShared |= indexing;
            CallSoon.add(this::refreshStatus);
        });
        // Called after every finished subtask with the task's cumulative results and errors and
        // its remaining counts. Any error wins. Otherwise zero pending means done, and a running
        // task with only network subtasks left reports shared databases. While local subtasks are
        // pending, the status stays at "Searching...".
        task.addTaskListener((running, results, exceptions, pendingLocal, pendingNetwork, inProgressServices) -> {
            CallSoon.add(() -> {
                notifyResults();

                this.inProgressServices = inProgressServices;

                if (exceptions.size() > 0) {
                    setPrimaryStatus(SearchStatus.fromExceptions(this, exceptions));
                } else if (pendingLocal == 0 && pendingNetwork == 0) {
                    setPrimaryStatus(SearchStatus.fromResults(this));
                } else if (task != null && running && pendingLocal == 0 && pendingNetwork > 0) {
                    setPrimaryStatus(SearchStatus.fromCancelled(this, "Searching shared databases..."));
                }
            });
        });
        // The task starts local work at once and network work after a delay of its own.
        task.execute(query, options, startTime);
        if (isSearchWithinDocuments()) {
            this.documentSearcher = new ViewerSearch();
            documentSearcher.startViewerSearch(query, startTime, () -> {
                // The callback fires when the viewer search has ended, so the secondary status
                // only switches to results at that point.
                if (documentSearcher != null && documentSearcher.done) {
                    setSecondaryStatus(SearchStatus.fromResults(this));
                }
                notifyResults();
            });
        }
    }

    public static boolean isSearchWithinDocuments() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("GlobalSearch.searchWithinDocuments", false);
    }

    /**
     * Rebuilds everything on each call, which also refreshes the four result counters.
     */
    public SearchResults getResults() {
        return buildResults();
    }

    /**
     * Gathers documents, services, viewer matches and actions in that order, recording each count
     * before the items join one list.
     */
    private SearchResults buildResults() {
        Set<DocumentResultItem> documentResults = searchDocuments(query, queryWords);
        documentResultCount = documentResults.size();
        List<SearchResultItem> resultItems = new ArrayList<>(documentResults);
        Set<ServiceResult> serviceResults = searchServices(query, queryWords);
        serviceResultCount = serviceResults.size();
        resultItems.addAll(serviceResults);
        List<ViewerResult> viewerResults = getViewerResults();
        viewerResultCount = viewerResults.size();
        resultItems.addAll(viewerResults);
        Set<ActionResultItem> actionResults = searchActions(query, queryWords);
        actionResultCount = actionResults.size();
        resultItems.addAll(actionResults);
        // Keys must be unique across all result types; any duplicate throws IllegalStateException
        // instead of dropping an item.
        Set<String> ids = new HashSet<>();
        for (SearchResultItem item : resultItems) {
            if (ids.contains(item.getKey())) {
                throw new IllegalStateException("Duplicate results with the same ID: resultId=" + item.getKey() + ", resultType=" + item.getType().name());
            }
            ids.add(item.getKey());
        }
        //sort by relevance
        long sortTimestamp = ApplicationLog.now();
        // compareItems defines relevance order; the sort is timed and logged when it is slower
        // than the threshold of 100.
        resultItems.sort(SearchResultItem::compareItems);
        ApplicationLog.logIfSlow(sortTimestamp, 100, "GlobalSearch: sorted by relevance score on " + resultItems.size() + " results");

        // The last argument records whether a viewer Findable is available right now.
        return new SearchResults(query, resultItems, getViewerFindable().isPresent());
    }

    /**
     * With a non-empty query, the returned set holds exactly the task's results. A task item is
     * swapped for the recent-history item with an equal URN list, so history data such as
     * description and timestamp is kept. History items the task did not find are dropped.
     */
    private Set<DocumentResultItem> searchDocuments(String query, String[] queryWords) {
        Utils.assertIsDispatchThread();
        Set<DocumentResultItem> immediate = collectDocumentResults(query, queryWords);

        //build a new set from the task's results,
        //reusing the immediate result object wherever one has the same URNs
        if (query.isEmpty()) {
            return immediate;
        }

        Set<DocumentResultItem> filtered = new HashSet<>();

        Map<List<URN>, DocumentResultItem> urnToImmediateMap = new HashMap<>();
        // Null means no scope limit, which isDescendantOf treats as matching every service.
        GeneiousService topOfScope = getSearchScope() == SearchScope.THIS_FOLDER ? ServiceUtilities.getSelectedService() : null;
        for (DocumentResultItem item : immediate) {
            if (!isDescendantOf(item.getService(), topOfScope)) {
                continue;
            }
            // Keyed by the full URN list, so a match needs the same URNs in the same order.
            urnToImmediateMap.put(item.getUrns(), item);
        }

        // Without a task the filtered set stays empty.
        if (task != null) {
            for (DocumentResultItem item : task.getResults()) {
                List<URN> urns = item.getUrns();
                if (urnToImmediateMap.containsKey(urns)) {
                    filtered.add(urnToImmediateMap.get(urns));
                } else {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    private List<ViewerResult> getViewerResults() {
        // Returns the searcher's own list, which the viewer thread appends to, not a copy.
        if (documentSearcher != null) {
            return documentSearcher.viewerResults;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * An empty query lists every recent service with score 1. Otherwise only visible writable
     * services whose label matches are returned, and the recent-service list is used just to look
     * up their times.
     */
    private Set<ServiceResult> searchServices(String query, String[] words) {
        Set<ServiceResult> results = new HashSet<>();

        List<ServiceResult> dbResults = searchDatabaseServices(query, words);
        if (!query.isEmpty()) {
            results.addAll(searchWritableServices(query, words, dbResults));
        } else {
            results.addAll(dbResults);
        }

        return results;
    }

    /**
     * Each visible writable service whose label scores above zero becomes a result. Its time comes
     * from any recent-history result with the same unique ID, and a service with no such entry
     * gets 0.
     */
    private List<ServiceResult> searchWritableServices(String query, String[] words, List<ServiceResult> immediateResultsWithTimes) {
        ArrayList<ServiceResult> services = new ArrayList<>();

        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (!(service instanceof WritableDatabaseService)) {
                continue;
            }

            String serviceId = service.getUniqueID();
            String name = ServiceLabels.getServiceLabel(service);
            // Services hidden in the tree, or under a hidden ancestor, are skipped.
            if (!isVisibleInTree(service)) {
                continue;
            }

            Optional<Long> time = immediateResultsWithTimes.stream()
                    .filter(db -> db.getFolderService() != null && db.getFolderService().getUniqueID().equals(serviceId))
                    .findAny().map(result -> result.getTimeMillis());
            matchAndReport(query, words, name, matchScore -> services.add(new ServiceResult(matchScore, service, time.orElse(0L))));
        }

        return services;
    }

    /**
     * An empty query yields no actions. Otherwise the search name is scored, and the description
     * is only a fallback substring test.
     */
    private Set<ActionResultItem> searchActions(String stringQuery, String[] words) {
        if (stringQuery.isEmpty()) {
            return Collections.emptySet();
        }
        Set<ActionResultItem> actionResults = new HashSet<>();
        // Actions come from the main frame's menu helper, so the cast requires the main frame to
        // be an ISeekFrame.
        Set<GeneiousAction> actions = filterSearchableActions(((ISeekFrame) GuiUtilities.getMainFrame()).getMenuHelper().getAllActions());
        Set<String> findIdSet = new HashSet<>();
        BiConsumer<GeneiousAction, MatchScore> addResult = (action, score) -> {
            String findId = "action_" + action.getIdentifier(); //action ID can occur more than once, so number each find ID
            // The first free number is appended. An action with identifier X found twice gets
            // action_X1 and then action_X2, which keeps the duplicate-key check in buildResults
            // from throwing.
            int i = 1;
            while (findIdSet.contains(findId + i)) {
                i++;
            }
            findIdSet.add(findId + i);
            actionResults.add(new ActionResultItem(score, 0, action, findId + i));
        };

        for (GeneiousAction action : actions) {
            GeneiousActionOptions options = action.getOptions();

            boolean matched = matchAndReport(stringQuery, words, options.getSearchName(), score -> {
                addResult.accept(action, score);
            });

            if (!matched) { //Search description, but only if the name didn't match
                String description = options.getDescription();
                if (description != null && !description.isEmpty()) {
                    // The description is trimmed, stripped of "..." and lowercased before the
                    // substring test; a hit gets score 1 with an empty int array.
                    String haystack = normalizeQuery(description);
                    if (haystack.contains(stringQuery)) {
                        addResult.accept(action, new MatchScore(1, new int[0]));
                    }
                }
            }
        }
        return actionResults;
    }

    /**
     * Keeps only the actions that are searchable and have a non-empty name
     */
    private Set<GeneiousAction> filterSearchableActions(Set<GeneiousAction> actions) {
        Set<GeneiousAction> results = new HashSet<>();
        for (GeneiousAction action : actions) {
            if (action.getOptions().isSearchable() && !action.getName().isEmpty()) {
                results.add(action);
            }
        }
        return results;
    }

    /**
     * Every recent-history document entry becomes an item whatever its score; nothing with a zero
     * score is filtered out here.
     */
    private Set<DocumentResultItem> collectDocumentResults(String query, String[] queryWords) {
        List<RecentHistory.HistoryEntry> documents = RecentHistory.getRecentEntries(true);
        Set<DocumentResultItem> items = new HashSet<>();
        for (RecentHistory.HistoryEntry e : documents) {
            GeneiousService service = ServiceUtilities.getService(e.serviceId);
            // An entry whose service no longer resolves keeps an empty path label and a null
            // service.
            String serviceName = service != null ? ServiceLabels.buildPathLabel(service, true) : "";
            Icons icons = StandardIcons.document.getIcons();
            // The icon comes from the registered document type whose human-readable name equals
            // the entry's type, and falls back to the generic document icon.
            if (e.documentType != null) {
                AtomicReference<DocumentType> docType = new AtomicReference<>(null);
                DocumentTypeRegistry.getDocumentTypes().stream().filter(dt -> dt.humanReadableName.equals(e.documentType)).findAny().ifPresent(docType::set);
                if (docType.get() != null) {
                    icons = docType.get().documentIcon;
                }
            }
            List<URN> urns = e.getUrns();
            // An empty query gives every entry score 1, so all recent documents are listed.
            MatchScore matchScore = query.isEmpty() ? new MatchScore(1, new int[0]) : MatchScore.compute(query, queryWords, e.description);
            items.add(new DocumentResultItem(matchScore, e.description, serviceName, e.timestamp, icons, urns, service, getElapsedTime()));
        }
        return items;
    }

    /**
     * Entries whose service can't be found are skipped. With a query, a service is kept only if
     * its plain name, not its tree label, scores above zero.
     */
    private List<ServiceResult> searchDatabaseServices(String stringQuery, String[] words) {
        List<RecentHistory.HistoryEntry> services = RecentHistory.getRecentEntries(false);
        List<ServiceResult> serviceResults = new ArrayList<>();

        for (RecentHistory.HistoryEntry e : services) {
            GeneiousService service = ServiceUtilities.getService(e.serviceId);
            if (service == null) {
                continue;
            }
            String name = service.getName();
            if (stringQuery.isEmpty()) {
                MatchScore score = new MatchScore(1, new int[0]);
                serviceResults.add(new ServiceResult(score, service, e.timestamp));
            } else {
                matchAndReport(stringQuery, words, name, score -> serviceResults.add(new ServiceResult(score, service, e.timestamp)));
            }
        }

        return serviceResults;
    }

    /**
     * Sets the query and triggers a new search if the query has changed
     */
    public void setQuery(String newQuery) {
        // The comparison runs before the field is overwritten, so setting the same text again
        // schedules nothing.
        boolean triggerSearch = !newQuery.equals(this.query);
        this.query = newQuery;
        this.queryWords = splitWords(query);
        if (triggerSearch) {
            scheduleSearch();
        }
    }

    /**
     * Sets the search depth and triggers a new search if it has changed
     */
    public void setSearchDepth(SearchDepth newDepth) {
        boolean triggerSearch = newDepth != getSearchDepth();
        this.options.setDepth(newDepth);
        if (triggerSearch) {
            scheduleSearch();
        }
    }

    public SearchDepth getSearchDepth() {
        return this.options.getDepth();
    }

    public void setSearchScope(SearchScope searchScope) {
        boolean triggerSearch = searchScope != this.options.getScope();
        options.setScope(searchScope);
        if (triggerSearch) {
            scheduleSearch();
        }
    }

    public SearchScope getSearchScope() {
        return this.options.getScope();
    }

    /**
     * Called when the query or a search option is changed, to schedule a new search
     */
    private void scheduleSearch() {
        // Queued through CallSoon with the arguments 0 and true instead of running inline;
        // searchNow is the direct alternative.
        CallSoon.add(searchRunnable, 0, true);
    }

    /**
     * Runs the search immediately and must be called on the event dispatch thread.
     */
    public void searchNow() {
        Utils.assertIsDispatchThread();
        searchRunnable.run();
    }

    /**
     * Both status setters notify, so status listeners are called twice here.
     */
    void resetState() {
        cancelTasks();
        setPrimaryStatus(SearchStatus.fromResults(this));
        setSecondaryStatus(SearchStatus.fromResults(this));
        inProgressServices.clear();
    }

    /**
     * Cancelling sets the tokens and stops the task's timer. Results a cancelled task collects
     * later never reach listeners, because notifyTaskDone returns early once its token is
     * cancelled.
     */
    private void cancelTasks() {
        Utils.assertIsDispatchThread();
        if (task != null) {
            task.cancel();
        }
        if (documentSearcher != null) {
            documentSearcher.cancel();
        }
    }

    /**
     * Returns the manager to its starting state and restores default options. primaryStatus is
     * assigned directly, so status listeners are not notified.
     */
    public void clear() {
        cancelTasks();
        task = null;
        documentSearcher = null;
        query = "";
        queryWords = new String[0];
        inProgressServices.clear();
        primaryStatus = SearchStatus.fromResults(this);
        options.resetToDefaults();
        incomplete = false;
        searchingLocal = false;
        searchingShared = false;

        actionResultCount = 0;
        documentResultCount = 0;
        serviceResultCount = 0;
        viewerResultCount = 0;
    }

    public int getDocumentResultCount() {
        return documentResultCount;
    }

    public int getViewerResultCount() {
        return viewerResultCount;
    }

    public int getServiceResultCount() {
        return serviceResultCount;
    }

    public int getActionResultCount() {
        return actionResultCount;
    }

    public void resetStartTime() {
        startTime = SystemUtilities.milliTime();
    }

    private long getElapsedTime() {
        return SystemUtilities.milliTime() - startTime;
    }

    public boolean isSearchingShared() {
        return searchingShared;
    }

    public boolean isSearchingLocal() {
        return searchingLocal;
    }

    public List<String> getInProgressServices() {
        return inProgressServices;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    /**
     * State for one search of the current viewer: a cancel token, the matches found so far, and a
     * flag set once the search has ended.
     */
    public static class ViewerSearch {
        final CancelToken results = new CancelToken();
        final List<ViewerResult> viewerResults = new ArrayList<>();
        boolean done;

        /**
         * With no searchable viewer, the search ends at once and the listener is called
         * synchronously. Otherwise a ViewerSearchThread does the work and calls the listener later
         * on the event thread.
         */
        public void startViewerSearch(String query, long startTime, SimpleListener listener) {
            Utils.assertIsDispatchThread();
            Optional<Findable> findable = GlobalSearchManager2.getViewerFindable();
            if (findable.isPresent()) {
                new ViewerSearchThread(this, "SearchWithinDocumentViewer", query, findable.get(), startTime, listener).start();
            } else {
                done = true;
                listener.objectChanged();
            }
        }

        public void cancel() {
            results.cancel();
        }

    }

    /**
     * One database search run; execute throws if it is called a second time. Results and errors
     * build up across its subtasks and are only changed in finishTask on the event thread.
     */
    private static class SearchTask {
        private final CancelToken cancelToken = new CancelToken();
        /**
         * The totals are the subtasks expected and the Done counters count finished ones,
         * including subtasks that ended in a DatabaseServiceException.
         */
        private int networkDone = 0, localDone = 0, networkTotal = 0, localTotal = 0;
        private boolean executed = false;
        private long startTime;
        private boolean running = false;

        private final List<DocumentResultItem> results = new ArrayList<>();
        private final List<DatabaseServiceException> errors = new ArrayList<>();
        /**
         * These fields are written from worker threads and read when listeners are notified.
         */
        private volatile boolean indexCorrupt = false;
        private volatile boolean specialSymbolsDetected = false;
        private final AtomicBoolean indexingPending = new AtomicBoolean(false);

        /**
         * Guarded by its own monitor because worker threads add to it; listeners receive a copy.
         */
        private final List<String> inProgressNames = new ArrayList<>();
        private List<String> copyInProgressNames() {
            synchronized (inProgressNames) {
                return new ArrayList<>(inProgressNames);
            }
        }

        private final List<TaskDoneListener> taskListeners = new ArrayList<>();
        private final List<SearchStatusListener> statusListeners = new ArrayList<>();

        /**
         * Delays the network searches; cancel() cancels the pending timer task and shuts the timer
         * down.
         */
        private final Timer timer = new Timer();
        private TimerTask timerTask = null;

        @FunctionalInterface
        interface TaskDoneListener {
            void taskDone(boolean running, List<DocumentResultItem> results, List<DatabaseServiceException> exceptions, int pendingLocal, int pendingNetwork, List<String> inProgressServices);
        }

        @FunctionalInterface
        interface SearchStatusListener {
            void searchStatusChanged(boolean nameSearchRunning, boolean indexIncomplete, boolean indexingPending);
        }

        public void cancel() {
            // This token backs every subtask's progress listener, so setting it signals all
            // retrievals at once.
            cancelToken.cancel();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timer.purge();
            timer.cancel();
        }

        /**
         * Sets the expected subtask counts before starting anything, because runTaskAsync asserts
         * a nonzero total and notifyTaskDone compares the done counts with these totals. For
         * example, EVERYWHERE with a local selected service and two network roots expects
         * localTotal 2 (the local database plus the quick search) and networkTotal 2.
         */
        public void execute(final String query, SearchSettings options, long startTime) {
            Utils.assertIsDispatchThread();
            if (executed) {
                throw new IllegalStateException("execute() can only be called once!");
            }
            executed = true;

            this.startTime = startTime;

            WritableDatabaseService selectedService = getSelectedWritableService().orElse(null); //Optional

            SearchScope scope = options.getScope();
            localTotal = 0;
            networkTotal = 0;
            // THIS_FOLDER runs two subtasks on the selection, a quick match over the documents
            // already in the table and a full query of the service. Both count on the side given
            // by the service's isLocal.
            if (scope == SearchScope.THIS_FOLDER) {
                if (selectedService != null) {
                    if (selectedService.isLocal()) {
                        localTotal += 2;
                    } else {
                        networkTotal += 2;
                    }
                    runSelectedServiceQuick(selectedService, query, options);
                    runSelectedService(selectedService, query, options);
                } else {
                    //No writable service is selected, so report a single finished task with no results
                    localTotal++;
                    onTaskDone(Collections.emptyList(), null, true);
                }
            } else if (scope == SearchScope.EVERYWHERE) {

                networkTotal += getWritableRoots().size();
                localTotal++;

                if (selectedService != null) {
                    if (selectedService.isLocal()) {
                        localTotal++;
                    } else {
                        networkTotal++;
                    }
                }

                // notifyTaskDone clears running once every expected subtask has reported.
                running = true;

                if (selectedService != null) {
                    runSelectedServiceQuick(selectedService, query, options);
                }
                runLocalDatabase(query, options);

                // Network databases are searched 1500 ms after the local searches start; a task
                // cancelled in the meantime cancels this timer task, or it returns without
                // searching.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (SearchTask.this.cancelToken.isCanceled()) {
                            return;
                        }
                        runNetworkDatabases(query, options);
                    }
                };

                timer.schedule(timerTask, 1500);
            } else {
                throw new IllegalStateException("Unimplemented search scope: " + scope.name());
            }
        }

        private void runSelectedServiceQuick(WritableDatabaseService selectedService, final String query, SearchSettings options) {
            runTaskAsync("LocalDb_SelectedServiceOnly_Quick", selectedService.getFolderName(), () -> quickSearchSelectedService(selectedService, query, options), selectedService.isLocal());
        }

        private void runSelectedService(WritableDatabaseService selectedService, final String query, SearchSettings options) {
            runTaskAsync("LocalDb_SelectedServiceOnly", selectedService.getFolderName(), () -> searchService(selectedService, query, options), selectedService.isLocal());
        }


        private void runLocalDatabase(final String query, SearchSettings options) {
            List<WritableDatabaseService> localDatabaseServices = PrivateApiUtilities.getLocalDatabaseServices();
            if (localDatabaseServices.size() > 0) {
                WritableDatabaseService localDb = (WritableDatabaseService) localDatabaseServices.get(0);
                runTaskAsync("LocalDb", localDb.getFolderName(), () -> searchService(localDb, query, options), true);
            }
        }

        private void runNetworkDatabases(final String query, SearchSettings options) {
            for (WritableDatabaseService service : getWritableRoots()) {
                runTaskAsync("NetworkDb_" + service.getName(), service.getFolderName(), () -> searchService(service, query, options), false);
            }
        }

        /**
         * Works from the document table of the selected service panel, not from the database. It
         * needs an ISeekFrame whose selected panel is a DatabaseServicePanel and throws
         * IllegalStateException otherwise.
         */
        private List<DocumentResultItem> quickSearchSelectedService(WritableDatabaseService service, String query, SearchSettings options) {
            if (service == null) {
                return Collections.emptyList();
            }
            AbstractFrame mainFrame = GuiUtilities.getMainFrame();
            if (!(mainFrame instanceof ISeekFrame)) {
                throw new IllegalStateException("Main frame is not iSeekFrame");
            }
            ServicePanel selected = ((ISeekFrame) mainFrame).getSelectedServicePanel();
            if (!(selected instanceof DatabaseServicePanel)) {
                throw new IllegalStateException("Invalid service panel selected");
            }
            String[] words = splitWords(query);
            List<AnnotatedPluginDocument> documents = ((DatabaseServicePanel) selected).getDocumentTablePanel().getDocumentsCopy();
            List<DocumentResultItem> results = new ArrayList<>();
            for (AnnotatedPluginDocument doc : documents) {
                // Aliases are resolved, so the name, icons and URN all come from the target
                // document.
                AnnotatedPluginDocument actualDoc = AliasDocument.followAlias(doc);
                String name = actualDoc.getName();
                String pathLabel = ServiceLabels.buildPathLabel(service, !SystemUtilities.isMac());
                Icons icons = actualDoc.getIcons();
                List<URN> urns = Collections.singletonList(actualDoc.getURN());
                // The quick search only matches document names
                if (options.getDepth() == SearchDepth.DEEP || options.getDepth() != SearchDepth.SHALLOW) {
                    continue;
                }
                matchAndReport(query, words, name, (score) ->
                        addResult(results, score, name, pathLabel, icons, urns, service, getElapsed())
                );
            }
            return results;
        }

        @SuppressWarnings("ConstantConditions")
        private List<DocumentResultItem> searchService(WritableDatabaseService service, String queryString, SearchSettings options) throws DatabaseServiceException {
            // Special query symbols are only checked for the local database
            WritableDatabaseService primaryService = (WritableDatabaseService) PrivateApiUtilities.getLocalDatabaseServices().get(0);
            if (service.isSameRootService(primaryService)) {
                checkSpecialSymbols(queryString, service);
            }
            Query query;
            final List<DocumentResultItem> results = new ArrayList<>();
            Map<String, Object> queryOptions = new HashMap<>();
            // Corrupt or missing indexes are asked to fail with
            // SearchIndexCorruptOrMissingException, which is caught below.
            queryOptions.put("wholeWordsOnly", false);
            queryOptions.put("searchIndexCorruptOrMissingFailWithException", true);
            queryOptions.put("processSpecialQuerySymbols", true);
            final SearchDepth depth = options.getDepth();
            // DEEP builds an extended query from the raw text, while SHALLOW looks for the text
            // inside the name field.
            if (depth == SearchDepth.DEEP) {
                query = Query.Factory.createExtendedQuery(queryString, queryOptions);
            } else if (depth == SearchDepth.SHALLOW) {
                query = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS, new Object[]{queryString}, queryOptions);
            } else {
                throw new UnsupportedOperationException("Unimplemented search depth: " +  depth.name());
            }
            final String[] words = splitWords(queryString);
            // Results arrive through this callback during retrieve, and only the
            // annotated-document overload is supported. Its progress listener ties the retrieval
            // to the task's cancel token.
            final RetrieveCallback callback = new RetrieveCallback(cancelToken.toProgressListener()) {
                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    // Documents with no owning database are dropped. Elapsed time is measured from
                    // the start of the whole search, not of this subtask.
                    DatabaseService otherService = document.getDatabase();
                    long now = SystemUtilities.milliTime();
                    long elapsed = now - startTime;
                    if (otherService != null) {
                        String name = AliasDocument.followAlias(document).getName();
                        String pathLabel = ServiceLabels.buildPathLabel(otherService, true);
                        Icons icons = document.getIcons();
                        List<URN> urns = Collections.singletonList(document.getURN());
                        // SHALLOW rechecks the database's match against the resolved name and
                        // drops documents that score zero. DEEP keeps every document the database
                        // returns, even one whose name scores zero.
                        if (depth == SearchDepth.SHALLOW) {
                            matchAndReport(queryString, words, name, (score) -> {
                                //Documents whose name doesn't match the query are not added
                                addResult(results, score, name, pathLabel, icons, urns, otherService, elapsed);
                            });
                        } else if (depth == SearchDepth.DEEP) {
                            MatchScore score = MatchScore.compute(queryString, words, name);
                            addResult(results, score, name, pathLabel, icons, urns, otherService, elapsed);
                        } else {
                            throw new IllegalStateException("Unimplemented search depth: " +  depth.name());
                        }
                    }
                }
            };

            try {
                // Indexing is sampled before and after retrieve; once any sample reports it
                // incomplete, the flag stays set for this task, and listeners hear of it after the
                // retrieval.
                updateIndexingStatus(service);
                ApplicationLog.log("GlobalSearch retrieve " + service.getUniqueID() + " now: " + query);
                long s = ApplicationLog.now();
                service.retrieve(query, callback, new URN[0]);
                ApplicationLog.logIfSlow(s, 100, "GlobalSearch in " + service.getUniqueID() + " to find " + results.size() + " results for " + query);
                ApplicationLog.log("GlobalSearch retrieve " + service.getUniqueID() + " complete: " + query + " #results=" + results.size());
                updateIndexingStatus(service);
                if (indexingPending.get()) {
                    notifyStatusChanged();
                }
                return results;
            } catch (DocumentRetrievalCanceledException ex) {
                ApplicationLog.log("GlobalSearch retrieve " + service.getUniqueID() + " canceled: " + query);
                //swallow
            } catch (SearchIndexCorruptOrMissingException smoe) {
                indexCorrupt = true;
                notifyStatusChanged();
            }
            return Collections.emptyList();
        }

        private void addResult(List<DocumentResultItem> results, MatchScore score, String name, String pathLabel, Icons icons, List<URN> urns, DatabaseService service, long elapsed) {
            // Database results carry timestamp 0 plus the elapsed time since the search started.
            results.add(new DocumentResultItem(score, name, pathLabel, 0, icons, urns, service, elapsed));
        }

        private void updateIndexingStatus(WritableDatabaseService otherService) {
            boolean incomplete = !otherService.isSearchIndexingComplete();
            indexingPending.set(indexingPending.get() || incomplete);
        }

        /**
         * If the database service uses special query symbols and this query consists entirely of such symbols,
         * notify the status listeners (only the first time).
         */
        private void checkSpecialSymbols(String queryString, WritableDatabaseService service) {
            if (service.getSpecialQuerySymbols().size() > 0) {
                // Builds a regular expression from the service's symbols, each one quoted, and
                // matches it against the whole query.
                String specialSymbolsRegex = "^[" + service.getSpecialQuerySymbols().stream().map(Pattern::quote).collect(Collectors.joining("|", "", "")) + "]+$";
                if (Pattern.matches(specialSymbolsRegex, queryString)) {
                    if (!specialSymbolsDetected) {
                        specialSymbolsDetected = true;
                        notifyStatusChanged();
                    }
                }
            }
        }

        /**
         * Runs the task on a new thread and reports its results, or its error, once it is done.
         * Network errors are not reported as errors; the task's display name is recorded as in progress instead.
         */
        private void runTaskAsync(final String taskName,
                                          final String taskDisplayName,
                                          final Callable<List<DocumentResultItem>> task,
                                          final boolean local) {
            // Needs execute to have set the totals first; the check only runs with Java assertions
            // enabled.
            assert localTotal + networkTotal != 0 : "Total task count is not set before starting tasks!";
            Runnable r = () -> {
                List<DocumentResultItem> taskResults;
                DatabaseServiceException exception = null;
                boolean networkError = false;
                try {
                    // A successful call reports its results straight away. A
                    // DatabaseServiceException is reported after the try block, as an error only
                    // when it isn't a recoverable network error. Either way the subtask counts as
                    // done, so the pending counts keep falling.
                    taskResults = task.call();
                    onTaskDone(taskResults, null, local);
                } catch (DatabaseServiceException e) {
                    if (isRecoverableError(e)) {
                        networkError = true;
                        addInProgress(taskDisplayName);
                    }
                    exception = e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (exception != null) {
                    exception.printStackTrace();
                    onTaskDone(Collections.emptyList(), networkError ? null : exception, local);
                }
            };
            Thread t = new Thread(r, "GlobalSearch_" + taskName);
            t.start();
        }

        private void addInProgress(String taskDisplayName) {
            synchronized (inProgressNames) {
                inProgressNames.add(taskDisplayName);
            }
        }

        /**
         * A failure is recoverable when the exception reports a network connection error, or when
         * any cause in its chain is a SocketException whose message contains "timed out" or
         * "Connection reset".
         */
        private boolean isRecoverableError(DatabaseServiceException e) {
            if (e.isNetworkConnectionError()) {
                return true;
            }

            Throwable cause = e.getCause();
            while (cause != null) {
                if (cause instanceof SocketException && (cause.getMessage().contains("timed out") || cause.getMessage().contains("Connection reset"))) {
                    return true;
                }
                cause = cause.getCause();
            }
            return false;
        }

        /**
         * Worker threads call this, but the bookkeeping runs on the event thread, where the
         * counters and the results and errors lists are changed.
         */
        private void onTaskDone(List<DocumentResultItem> newResults, @Nullable DatabaseServiceException exception, boolean local) {
            CallSoon.add(() -> {
                finishTask(newResults, exception, local);
            });
        }

        private void finishTask(List<DocumentResultItem> newResults, @Nullable DatabaseServiceException exception, boolean local) {
            Utils.assertIsDispatchThread();
            if (exception != null) {
                errors.add(exception);
            }
            results.addAll(newResults);
            if (local) {
                localDone++;
            } else {
                networkDone++;
            }
            notifyTaskDone();
        }

        /**
         * running drops to false once pending reaches zero, even for a cancelled task, and a
         * cancelled task then notifies no one. For example, localTotal 2 and networkTotal 3 with
         * localDone 2 and networkDone 1 gives localPending 0 and networkPending 2. Listeners
         * receive the live results and errors lists plus a copy of the in-progress names.
         */
        private void notifyTaskDone() {
            int totalTasks = localTotal + networkTotal;
            int tasksDone = localDone + networkDone;
            int tasksPending = totalTasks - tasksDone;
            if (tasksPending == 0) {
                running = false;
            }
            if (cancelToken.isCanceled()) {
                return;
            }
            if (tasksPending < 0) {
                throw new IllegalStateException("More tasks complete than expected! expected=" + totalTasks);
            }
            int localPending = localTotal - localDone;
            int networkPending = networkTotal - networkDone;

            taskListeners.forEach((dl) -> dl.taskDone(isRunning(), results, errors, localPending, networkPending, copyInProgressNames()));
        }

        private void notifyStatusChanged() {
            statusListeners.forEach((l) -> l.searchStatusChanged(specialSymbolsDetected, indexCorrupt, indexingPending.get()));
        }

        @SuppressWarnings("unchecked")
        private Set<WritableDatabaseService> getWritableRoots() {
            /*
             * Returns writable database service roots that are network services,
             * such that no two roots returned by this method share the same root service
             */
            Set<WritableDatabaseService> results = new HashSet<>();
            // When several roots share a root service, the first one in the plugin list's order is
            // kept.
            for (WritableDatabaseService service : (List<WritableDatabaseService>) (List) PluginUtilities.getWritableDatabaseServiceRoots()) {
                if (service.isLocal()) {
                    continue;
                }
                if (results.stream().anyMatch(r -> r.isSameRootService(service))) {
                    continue; //if a different service with the same root service is included, ignore this one
                }
                results.add(service);
            }

            return results;
        }

        /**
         * @return The selected service, if it is a writable database service
         */
        private Optional<WritableDatabaseService> getSelectedWritableService() {
            GeneiousService selectedService = ServiceUtilities.getSelectedService();
            if (selectedService instanceof WritableDatabaseService) {
                return Optional.of((WritableDatabaseService) selectedService);
            }
            return Optional.empty();
        }

        public boolean isRunning() {
            return running;
        }

        private long getElapsed() {
            return SystemUtilities.milliTime() - startTime;
        }

        public void addTaskListener(TaskDoneListener taskDoneListener) {
            this.taskListeners.add(taskDoneListener);
        }

        /**
         * Returns the live list that finishTask appends to.
         */
        public List<DocumentResultItem> getResults() {
            return results;
        }

        public List<DatabaseServiceException> getErrors() {
            return errors;
        }

        public void addStatusListener(SearchStatusListener listener) {
            this.statusListeners.add(listener);
        }

        public void removeStatusListener(SearchStatusListener listener) {
            this.statusListeners.remove(listener);
        }
    }

    /**
     * A shared cancel flag; toProgressListener exposes the same flag through the standard progress
     * listener interface for library calls.
     */
    static class CancelToken implements Cancelable {
        private final AtomicBoolean canceled = new AtomicBoolean(false);

        private CancelToken() {
        }

        @Override
        public boolean isCanceled() {
            return canceled.get();
        }

        public void cancel() {
            canceled.set(true);
        }

        /**
         * @return a progress listener that reports nothing and is canceled when this token is
         */
        ProgressListener toProgressListener() {
            return new ProgressListener() {
                protected void _setProgress(double fractionCompleted) {
                }

                protected void _setIndeterminateProgress() {
                }

                protected void _setMessage(String message) {
                }

                public boolean isCanceled() {
                    return canceled.get();
                }
            };
        }
    }

    /**
     * True only when the service and every one of its ancestors are shown in the service tree.
     */
    private static boolean isVisibleInTree(GeneiousService service) {
        if (!service.showInServiceTree()) {
            return false;
        }
        GeneiousService parent = service.getParentService();
        while (parent != null) {
            if (!parent.showInServiceTree())  {
                return false;
            }
            parent = parent.getParentService();
        }
        return true;
    }

    /**
     * Returns true when descendant is null. Otherwise it walks up from service through its
     * parents, comparing by identity, so service itself counts; a null service gives false.
     */
    private static boolean isDescendantOf(GeneiousService service, GeneiousService descendant) {
        if (descendant == null) {
            return true;
        }
        GeneiousService ancestor = service;
        while (ancestor != null) {
            if (ancestor == descendant) {
                return true;
            }
            ancestor = ancestor.getParentService();
        }
        return false;
    }

    /**
     * Scores haystack against the query and calls result only when the score's percent is above
     * zero; the return value tells callers whether it did.
     */
    private static boolean matchAndReport(String query, String[] queryParts, String haystack, Consumer<MatchScore> result) {
        MatchScore score = MatchScore.compute(query, queryParts, haystack);
        if (score.getPercent() > 0) {
            result.accept(score);
            return true;
        }
        return false;
    }

    /**
     * Splits on single spaces after normalizing, so repeated spaces give empty words: "  Foo  Bar
     * " becomes "foo  bar" and then ["foo", "", "bar"].
     */
    static String[] splitWords(String s) {
        s = normalizeQuery(s);
        return s.split(" ");
    }

    /**
     * Every "..." is removed, not just a trailing one: " Open... " becomes "Open..." after trim,
     * "Open" after the replace, then "open".
     */
    static String normalizeQuery(String s) {
        return s.trim().replace("...", "").toLowerCase();
    }

    private void setPrimaryStatus(SearchStatus newStatus) {
        this.primaryStatus = newStatus;
        notifyStatus();
    }

    private void setSecondaryStatus(SearchStatus newStatus) {
        this.secondaryStatus = newStatus;
        notifyStatus();
    }

    /**
     * Passes this manager and the current primary status to copyWithResults, then stores and
     * announces the result.
     */
    private void refreshStatus() {
        assert primaryStatus != null;
        this.primaryStatus = SearchStatus.copyWithResults(this, primaryStatus);
        this.setPrimaryStatus(primaryStatus);
    }

    public SearchStatus getPrimaryStatus() {
        return primaryStatus;
    }

    public SearchStatus getSecondaryStatus() {
        return secondaryStatus;
    }

    public void addResultsListener(Consumer<SearchResults> resultSetConsumer) {
        this.resultsListeners.add(resultSetConsumer);
    }

    public void removeResultsListener(Consumer<SearchResults> resultSetConsumer) {
        this.resultsListeners.remove(resultSetConsumer);
    }

    public void addStatusListener(Consumer<SearchStatus> statusListener) {
        this.statusListeners.add(statusListener);
    }

    public void removeStatusListener(Consumer<SearchStatus> statusListener) {
        this.statusListeners.remove(statusListener);
    }

    /**
     * Results are built once per call and the same object goes to every listener.
     */
    private void notifyResults() {
        assert SwingUtilities.isEventDispatchThread();
        SearchResults results = buildResults();
        this.resultsListeners.forEach(l -> l.accept(results));
    }

    /**
     * Listeners always receive the primary status, even when only the secondary status changed.
     */
    private void notifyStatus() {
        assert SwingUtilities.isEventDispatchThread();
        this.statusListeners.forEach(s -> s.accept(getPrimaryStatus()));
    }

    /**
     * Empty when no StandardActions is found or it has no current findable.
     */
    private static Optional<Findable> getViewerFindable() {
        Utils.assertIsDispatchThread();
        return StandardActionsLocator.find().map(StandardActions::getCurrentFindable);
    }
}
