/*
 * Receives the results of a sequence search and either passes each hit to an operation callback or
 * copies it into results folders under a writable database service, with one sub-folder per query
 * when there are several queries. The current query and its folder are held in a state object that
 * is replaced as the search moves on. For each query, setPropertyFields or setFolderViewDocument
 * must run before any documents are added: it creates or configures the folder and leaves a
 * pending folder view, which is saved when the next folder is set or when the search ends. Each
 * added document gets search history and has its references rewritten through a stored remapping,
 * and its query is marked as having hits. finish saves the last view, removes registered result
 * documents, reports status and warns about queries with no hits; cancellation from the status
 * button, folder removal or the progress listener reaches the cancelled listeners once.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DefaultFolderViewDocument;
import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.common.i;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryPrivateInterface;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequencesearch.CallbackException;
import com.nordedex.utilities.T;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Retrieve callback that stores sequence search results in results folders of a writable database service,
 * or passes them on to an operation callback.
 */
public class SequenceSearchRetrieveCallback extends RetrieveCallback implements i {
    /**
     * Root results folder. Its removal cancels the search, and it may be null, which the code
     * checks for before folder, listener and remapping work.
     */
    protected final WritableDatabaseService rootService;
    /**
     * When non-null, every result goes to this callback instead of into folders, and folder views
     * are only held as pending.
     */
    protected DocumentOperation.OperationCallback operationCallback;
    private final DatabaseService sourceService;
    /**
     * Only kept when there is no operation callback (see the constructor), so finish notifies it
     * only in folder mode.
     */
    private final b completionListener;

    /**
     * Identifies this search and its remote job; it is built once in the constructor by
     * createSearchId.
     */
    private final String searchId;
    private final Date startDate;

    /**
     * Set once by fireCancelled. _add, setFolderViewDocument, setPropertyFields and issueWarning
     * become no-ops after it is set.
     */
    protected AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Set only by abandon. Once set, finish, _add and the folder view setters return at once.
     */
    protected AtomicBoolean finished = new AtomicBoolean(false);
    private final SimpleListenerManager cancelledListeners = new SimpleListenerManager();
    /**
     * Folder view waiting to be written to the current results folder. It is read and written only
     * while holding lock.
     */
    private AnnotatedPluginDocument pendingFolderView;
    private final Object lock = new Object();
    private GeneiousRemoteService.RemoteJob remoteJob;

    final List<String> queryNames;
    /**
     * URNs registered through addResultDocuments. finish removes these documents from the root
     * service.
     */
    final List<URN> resultUrns;


    /**
     * Everything that depends on the query count is sized from queryNames, while getQueryCount
     * uses the selection's sequences. The two are expected to match.
     */
    public SequenceSearchRetrieveCallback(WritableDatabaseService rootService, List<String> queryNames, SequenceSelectionWithDocuments queries, DatabaseService sourceService, b completionListener, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        this.operationCallback = operationCallback;
        startDate = new Date();
        searchId = createSearchId();
        this.rootService = rootService;
        this.sourceService = sourceService;
        // With an operation callback the completion listener is dropped, so it is never told about
        // the outcome.
        this.completionListener = operationCallback == null ? completionListener : null;
        this.queryNames = queryNames;
        // One flag per query name, all false at first; markQueryCompleted sets them and
        // getUnfinishedQueryIndexes reads them.
        queryCompleted = new boolean[queryNames.size()];
        resultUrns = new ArrayList<URN>();

        // Pressing the status button cancels the search through fireCancelled, so listeners are
        // notified exactly as for other cancellations.
        statusProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                fireCancelled();
            }
        };
        statusProvider.fireStatusChanged(1, "Searching...");
        // The status provider is attached and the main frame raised only outside tests and only
        // when the root service is registered under its unique ID.
        if (rootService != null && !TestGeneious.isRunningTest() && ServiceUtilities.getService(rootService.getUniqueID()) != null) {
            a.a(rootService.getUniqueID(), statusProvider);
            a.a(rootService.getUniqueID());
            GuiUtilities.getMainFrame().toFront();
        }
        // Registered here and removed in finish, so removing the root or one of its folders during
        // the search cancels it.
        addServiceListeners();

        this.selection = queries;

        // If the stored remapping cannot be loaded, the field stays null and _add skips all
        // reference rewriting and recording.
        try {
            remappedReferences = rootService != null ? RemappedReferences.a(rootService) : null;
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the current milliseconds and the thread id, e.g. time 5000 on thread 7 gives "5000_7".
     * Two calls on the same thread in the same millisecond give equal ids.
     */
    private String createSearchId() {
        return "" + SystemUtilities.currentTimeMillis() + "_" + Thread.currentThread().getId();
    }

    /**
     * Every event except child removal is ignored; that one event is what turns a folder deletion
     * into a cancellation.
     */
    private final GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
        public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        }

        public void nameChanged() {
        }

        public void serviceTreeLabelChanged() {
        }

        public void iconsChanged() {
        }

        public void childServiceAdded(GeneiousService result) {
        }

        public void setMessage(String s) {
        }

        public void childServiceRemoved(GeneiousService result) {
            // Cancels when the state reports the removed service, or when the root itself is
            // removed. The root is seen through the parent listener added in addServiceListeners.
            if (state.a(result) || result == rootService) {
                fireCancelled();
            }
        }
    };

    /**
     * Current results folder as held by the state. It is null until a folder view has been set for
     * some query.
     */
    protected WritableDatabaseService getService() {
        return state.a_4();
    }

    /**
     * The listener also goes on the root's parent, because the root's own removal is reported to
     * the parent as a removed child.
     */
    private void addServiceListeners() {
        if (rootService != null) {
            rootService.addGeneiousServiceListener(serviceListener);
            if (rootService.getParentService() != null) {
                rootService.getParentService().addGeneiousServiceListener(serviceListener);
            }
        }
    }

    private void removeServiceListeners() {
        if (rootService != null) {
            rootService.removeGeneiousServiceListener(serviceListener);
            if (rootService.getParentService() != null) {
                rootService.getParentService().removeGeneiousServiceListener(serviceListener);
            }
        }
    }

    // tracks the current query index and the folder its results go into
    private o state = o.a();

    /**
     * Moves to the next query. After markFinished the replacement state throws instead.
     */
    protected final void advanceState() {
        state = state.b_2();
    }

    // records that the current query produced at least one result
    protected final void markQueryCompleted() {
        // Uses the index minus one, so the state must already be past the query being filled. For
        // example, at index 1 slot 0 is marked. At index 0 the array access would throw.
        queryCompleted[state.a_3() - 1] = true;
    }


    /**
     * Parallel to queryNames. A false entry means no document was ever stored for that query.
     */
    private boolean[] queryCompleted;

    //this will be true if everything ran successfully. If false something went wrong.
    public void finish(boolean operationSuccessful) {
        // finished is only set by abandon, so an abandoned search skips all reporting here.
        if (finished.get()) {
            return;
        }
        // The pending folder view is saved only on success. A save failure aborts finish with a
        // CallbackException before any cleanup or status update.
        if (operationSuccessful) {
            try {
                saveFolderView();
            } catch (DatabaseServiceException e) {
                throw new CallbackException("Failed to save results folder", e);
            }
        }
        // Documents registered through addResultDocuments are removed from the root. Documents
        // that are not found are skipped, and removal failures are ignored so cleanup continues.
        for (URN resultUrn : resultUrns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(resultUrn);
            if (document != null) {
                try {
                    rootService.removeDocument(document, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                }
            }
        }
        List<Integer> queriesWithoutHits = getUnfinishedQueryIndexes();

        // No hits at all means every query is unfinished. For example, with 3 queries and no flag
        // set, 3 equals 3.
        boolean noHits = queriesWithoutHits.size() == selection.getSequences().size();

        if (statusProvider != null) {
            if (noHits) {
                statusProvider.fireStatusChanged(0, "");
            } else {
                if (operationSuccessful) {
                    // The sub-folder hint is shown only for a multi-query search that uses
                    // sub-folders. Cancellation takes priority over both messages.
                    String s = queryNames.size() > 1 && usesSubFolders() ? "Search Complete, Results saved in sub-folders (see Sources on left)" : "Search complete";
                    statusProvider.fireStatusChanged(0, isCanceled() ? "Search canceled" : s);
                } else {
                    statusProvider.fireStatusChanged(3, "Search failed");
                }
            }
        }
        if (completionListener != null) {
            // Called before the listeners are removed and before any dialog is shown.
            completionListener.a(this, operationSuccessful);
        }

        removeServiceListeners();

        // make a dialog if there are problems
        if (noHits) {
            // The dialog is suppressed for canceled or failed searches, in tests, when showDialogs
            // is false, and when a.c() is true.
            if (!canceled.get() && operationSuccessful) {
                String noHitsText = "<html><b>No results found</b> for the search \"" + getSearchName() + "\".</html>";
                if (!TestGeneious.isRunningTest() && showDialogs() && !a.c()) {
                    Dialogs.showMessageDialog(noHitsText, "No results found", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
            // Runs whenever there were no hits, even on cancel or failure, so an empty root folder
            // does not remain.
            deleteEmptyFolder();
        } else if (queriesWithoutHits.size() > 0 && !canceled.get() && operationSuccessful) {
            StringBuilder message;
            // More than 10 queries are summarised as a count, e.g. "12 queries had no results".
            // Otherwise each query name is listed on its own line.
            if (queriesWithoutHits.size() > 10) {
                message = new StringBuilder("<html><b>" + queriesWithoutHits.size() + " queries had no results</b> in the search \"" + getSearchName() + "\".</html>");
            } else {
                message = new StringBuilder("<html><b>Some queries had no results</b> in the search \"" + getSearchName() + "\":\n\n");
                for (Integer i : queriesWithoutHits) {
                    message.append(queryNames.get(i)).append("\n");
                }
                message.append("</html>");
            }
            // In tests, the message is stored in testMessage, if one was set, instead of being
            // shown.
            if (!TestGeneious.isRunningTest()) {
                if (showDialogs()) {
                    Dialogs.showMessageDialog(message.toString(), "Queries with no results", null, Dialogs.DialogIcon.INFORMATION);
                }
            } else {
                if (testMessage != null) {
                    testMessage.set(message.toString());
                }
            }
        }
    }

    /**
     * Removes the root folder from its parent only when the parent is writable and the root holds
     * no documents. Errors are only printed.
     */
    protected void deleteEmptyFolder() {
        if (rootService == null) {
            return;
        }
        try {
            if (rootService.getParentService() != null && rootService.getParentService() instanceof WritableDatabaseService && rootService.getDocumentCount(true) == 0) {
                ((WritableDatabaseService) rootService.getParentService()).removeChildFolder(rootService.getFolderName());
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; returning false suppresses both no-hit dialogs in finish.
     */
    protected boolean showDialogs() {
        return true;
    }

    /**
     * Hook that only changes the wording of the completion status in finish.
     */
    protected boolean usesSubFolders() {
        return true;
    }

    /**
     * Collects the indexes whose flag is false, e.g. flags [true,false,false] give [1,2]. On
     * OutOfMemoryError it returns an empty list, which finish treats as all queries having hits.
     */
    protected List<Integer> getUnfinishedQueryIndexes() {
        List<Integer> queriesWithoutHits = new ArrayList<Integer>();
        int queryIndex = 0;
        try {
            for (boolean hasResults : queryCompleted) {
                if (!hasResults) {
                    queriesWithoutHits.add(queryIndex);
                }
                queryIndex++;
            }
        } catch (OutOfMemoryError e) {
            return Collections.emptyList();
        }
        return queriesWithoutHits;
    }

    protected synchronized void _add(PluginDocument document, Map<String, Object> urnsAndProperties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), urnsAndProperties);
    }


    /**
     * Synchronized so concurrent results cannot interleave folder writes, remapping updates and
     * query marking.
     */
    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> urnsAndProperties) {
        // Callback mode tags the document with the source service id and forwards it. It does no
        // history, no remapping and no cancel check, and it does not mark the query, so every
        // query counts as having no hits in finish.
        if (operationCallback != null) {
            try {
                document.setHiddenFieldValue(a_2, sourceService.getUniqueID());
                operationCallback.addDocument(document, false, ProgressListener.EMPTY);
            } catch (DocumentOperationException e1) {
                throw new RuntimeDocumentOperationException(e1);
            }
            return;
        }
        // Folder mode requires a folder view to have been set for the current query first.
        if (getService() == null) {
            throw new IllegalStateException("setPropertyFields or setFolderViewDocument must be called before adding documents");
        }
        // Results arriving after cancel or finish are dropped silently.
        if (canceled.get() || finished.get()) {
            return;
        }
        // A folder with no parent is treated as deleted and cancels the search. Services whose
        // class name contains "Test" are exempt.
        if (getService().getParentService() == null && !getService().getClass().getName().contains("Test")) {
            fireCancelled();
            return;
        }
        addSearchHistory(document);

        try {
            // References are rewritten to copies stored earlier before the document is copied, so
            // the new copy points at documents already in the results.
            if (remappedReferences != null) {
                document.changeReferencedDocumentURNs(remappedReferences.a_3());
            }
            AnnotatedPluginDocument added = getService().addDocumentCopyWithProperties(document, ProgressListener.EMPTY, urnsAndProperties);
            // Marked only after the copy succeeds, so a failed save leaves the query counted as
            // having no hits.
            markQueryCompleted();

            // Compares the references before and after the copy to learn which referenced
            // documents were copied too.
            Map<? extends URN, ? extends URN> remappedUrns = getReferenceMapping(document.getReferencedDocuments(), added.getReferencedDocuments());
            if (remappedReferences != null) {
                boolean changed = false;
                for (Map.Entry<? extends URN, ? extends URN> e : remappedUrns.entrySet()) {
                    // Existing mappings are kept, and the stored remapping is rewritten only when
                    // at least one new pair was added.
                    if (!remappedReferences.a_3().containsKey(e.getKey())) {
                        remappedReferences.a(e.getKey(), e.getValue());
                        changed = true;
                    }
                }
                if (changed) {
                    RemappedReferences.a(rootService, remappedReferences);
                }
            }
        } catch (DatabaseServiceException e) {
            handleSaveFailure(e);
        }
    }

    /**
     * Save errors are ignored after finish or while the root service shuts down. A deleted folder
     * becomes a cancellation, and any other error is rethrown.
     */
    protected void handleSaveFailure(DatabaseServiceException e) {
        if (finished.get() || (rootService != null && rootService.hasShutdownOrStartedShuttingDown())) {
            return;
        }

        WritableDatabaseService service = getService();
        if (service != null && service.isDeleted()) {
            fireCancelled();
        } else {
            throw new CallbackException("Failed to save search result document", e);
        }
    }

    private RemappedReferences remappedReferences;

    /**
     * For example, original {A,B} and added {A,C} give from {B} and to {C}, so B maps to C
     * directly. For larger differences, pairs are matched by name and then by class, and a class
     * match overwrites a name match for the same key.
     */
    private Map<? extends URN, ? extends URN> getReferenceMapping(Set<URN> original, Set<URN> added) {
        Set<URN> changedFrom = new HashSet<URN>(original);
        changedFrom.removeAll(added);
        Set<URN> changedTo = new HashSet<URN>(added);
        changedTo.removeAll(original);

        if (changedFrom.size() == 1 && changedTo.size() == 1) {
            return Collections.singletonMap(changedFrom.iterator().next(), changedTo.iterator().next());
        }

        List<AnnotatedPluginDocument> docsFrom = getDocuments(changedFrom);
        List<AnnotatedPluginDocument> docsTo = getDocuments(changedTo);

        Map<URN, URN> partialReferenceMap = new HashMap<URN, URN>();
        partialReferenceMap.putAll(mapByName(docsFrom, docsTo));
        partialReferenceMap.putAll(mapByDocumentClass(docsFrom, docsTo));

        return partialReferenceMap;
    }

    /**
     * Looks up each URN among loaded documents; the order follows the set's iteration.
     */
    private List<AnnotatedPluginDocument> getDocuments(Set<URN> urns) {
        List<AnnotatedPluginDocument> docs = new NullIgnoringList<AnnotatedPluginDocument>();
        for (URN u : urns) {
            docs.add(DocumentUtilities.getDocumentByURN(u));
        }
        return docs;
    }

    /**
     * Pairs documents only when a class occurs exactly once on each side. For example, one old and
     * one new sequence document of the same class map to each other, while two of a class map to
     * nothing.
     */
    private Map<? extends URN, ? extends URN> mapByDocumentClass(List<AnnotatedPluginDocument> docsFrom, List<AnnotatedPluginDocument> docsTo) {
        Set<Class> commonClasses = new HashSet<Class>();
        for (AnnotatedPluginDocument d : docsFrom) {
            commonClasses.add(d.getDocumentClass());
        }
        Map<URN, URN> result = new HashMap<URN, URN>();
        for (Class c : commonClasses) {
            List<URN> fromWithType = filterByClass(docsFrom, c);
            List<URN> toWithType = filterByClass(docsTo, c);
            if (fromWithType.size() == 1 && toWithType.size() == 1) {
                result.put(fromWithType.get(0), toWithType.get(0));
            }
        }

        return result;
    }

    /**
     * A name that occurs twice among the old documents maps to null and is never matched. For
     * example, old {x, y, y} with new {x, y} maps only x.
     */
    private Map<? extends URN, ? extends URN> mapByName(List<AnnotatedPluginDocument> docsFrom, List<AnnotatedPluginDocument> docsTo) {
        Map<URN, URN> result = new HashMap<URN, URN>();
        Map<String, URN> nameToOldUrnMap = new HashMap<String, URN>();
        for (AnnotatedPluginDocument d : docsFrom) {
            if (!nameToOldUrnMap.containsKey(d.getName())) {
                nameToOldUrnMap.put(d.getName(), d.getURN());
            } else {
                nameToOldUrnMap.put(d.getName(), null);
            }
        }
        for (AnnotatedPluginDocument d : docsTo) {
            URN oldUrn = nameToOldUrnMap.get(d.getName());
            if (oldUrn != null) {
                result.put(oldUrn, d.getURN());
            }
        }

        return result;
    }

    private List<URN> filterByClass(List<AnnotatedPluginDocument> docs, Class<? extends PluginDocument> classToMatch) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument d : docs) {
            if (classToMatch.equals(d.getDocumentClass())) {
                urns.add(d.getURN());
            }
        }
        return urns;
    }


    /**
     * The source service is always set. History is added only after setSearchOptions has supplied
     * both options and an operation id.
     */
    protected void addSearchHistory(AnnotatedPluginDocument document) {
        document.setSourceService(sourceService);
        if (operationId == null || searchOptions == null) {
            return;
        }
        try {
            DocumentHistory history = document.getDocumentHistory();
            DocumentHistoryEntryPrivateInterface historyEntry = (DocumentHistoryEntryPrivateInterface) history.createDocumentHistoryEntry();
            historyEntry.addField("com.nordedex.operationUniqueId", "", operationId);
            historyEntry.addField("description", "Hit from", PluginUtilities.getDocumentOperation(operationId).getActionOptions().getToolbarName());
            historyEntry.setOptionsValues(searchOptions);
            // Same minus-one convention as markQueryCompleted: the query is the one before the
            // state's current index.
            int index = getQueryIndex() - 1;
            historyEntry.setReferencedAnnotatedDocuments("Query", Collections.singletonList(selection.getContainingDocument(index)));
            // An IOException while building the history is printed, and the document is still
            // stored without it.
            history.addHistoryEntry(historyEntry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    SequenceSelectionWithDocuments selection;

    /**
     * Builds a folder view for the current query, holding only that query's sequence, and passes
     * it on to setFolderViewDocument.
     */
    public synchronized void setPropertyFields(List<DocumentField> resultFields, DocumentField defaultSortField) {
        if (finished.get()) {
            return;
        }
        if (isCanceled()) {
            return;
        }
        String queryName = queryNames.get(getQueryIndex());
        if (getQueryCount() <= getQueryIndex()) {
            throw new IllegalStateException("whoa, queryIndex can't be greater than or equal to the number of queries - we'll start referencing a query that doesn't exist!");
        }
        // A one-element sub-selection, so the folder view refers to this query alone.
        SequenceSelectionWithDocuments subSelection = selection.subSelection(new int[]{getQueryIndex()});
        AnnotatedPluginDocument folderView = DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(queryName, subSelection, resultFields, defaultSortField));
        setFolderViewDocument(folderView);
    }

    private int getQueryCount() {
        return selection.getSequences().size();
    }

    /**
     * Index of the query currently being filled, as kept by the state.
     */
    public int getQueryIndex() {
        return state.a_3();
    }

    /**
     * Replaces the state with one that reports the query count as its index and still gives the
     * previous folder and service matching. Any further advance, folder change or element write
     * throws. The finished flag is not set here.
     */
    public void markFinished() {
        final o previousState = state;
        state = new o() {
            int a_3() {
                return getQueryCount();
            }

            boolean a(GeneiousService service) {
                return previousState.a(service);
            }


            WritableDatabaseService a_4() {
                return previousState.a_4();
            }

            o a(WritableDatabaseService service) {
                throw new IllegalStateException("Callback has been marked finished");
            }

            o b_2() {
                throw new IllegalStateException("Callback has been marked finished");
            }

            void a(Element d) {
                throw new IllegalStateException("Callback has been marked finished");
            }
        };

    }

    /**
     * Synchronized with _add, so a folder switch never happens while a document is being stored.
     */
    public synchronized void setFolderViewDocument(final AnnotatedPluginDocument folderViewDocument) {
        if (finished.get()) {
            return;
        }
        if (isCanceled()) {
            return;
        }
        // The index must still point at a query, so a view cannot be set past the last one.
        if (getQueryIndex() >= queryNames.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + queryNames.size());
        }
        updateStatus();
        // Callback mode only keeps the view as pending; it is saved later by saveFolderView if a
        // folder exists.
        if (operationCallback != null) {
            synchronized (lock) {
                pendingFolderView = folderViewDocument;
            }
            return;

        }
        String folderName = queryNames.get(getQueryIndex());
        String folderViewName = folderViewDocument.getName();
        // A non-empty folder view name overrides the query name as the folder name.
        if (folderViewName != null && folderViewName.length() > 0) {
            folderName = folderViewName;
        }

        folderName = T.a(folderName, rootService, false);
        WritableDatabaseService serviceToUpdate;
        try {
            // Writes the previous query's pending view first, because saveFolderView targets the
            // folder in the current state, which changes below.
            saveFolderView();
            // A single query writes straight into the root folder; several queries each get a new
            // sub-folder.
            if (getQueryCount() == 1) {
                // The folder is created with a plain view of the same fields and sort order. The
                // full view becomes pending and is written later by saveFolderView.
                rootService.setFolderViewDocument(toFolderViewDocument(folderViewDocument), ProgressListener.EMPTY);
                serviceToUpdate = rootService;
            } else {
                serviceToUpdate = rootService.createFolderViewFolder(folderName, toFolderViewDocument(folderViewDocument));
            }
            synchronized (lock) {
                this.pendingFolderView = folderViewDocument;
            }
        } catch (DatabaseServiceException e) {
            throw new CallbackException("failed to create results folder", e);
        }
        // The state now points at the new folder, so getService and later saves target it.
        state = state.a(serviceToUpdate);
        if (!TestGeneious.isRunningTest()) {
            String serviceId = getService().getUniqueID();
            // A false result from a.a(serviceId, 5000) is reported as a results folder that did
            // not initialise.
            if (!a.a(serviceId, 5000)) {
                throw new CallbackException("failed to create results folder", new IllegalStateException("folder didn't initialize"));
            }
            if (queryNames.size() == 1) {
                a.a(serviceId, statusProvider);
                if (getQueryIndex() == 0) {
                    a.a(serviceId);
                }
            }
        }
    }

    /**
     * Does nothing when the source has no notes; otherwise copies each note onto dest and saves
     * them all once.
     */
    private static void copyNotes(AnnotatedPluginDocument source, AnnotatedPluginDocument dest) {
        List<DocumentNote> notes = source.getDocumentNotes(false).getAllNotes();
        if (!notes.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes notesToChange = dest.getDocumentNotes(true);
            for(DocumentNote n : notes) {
                notesToChange.setNote(n);
            }
            notesToChange.saveNotes();
        }
    }

    @Override
    public String toString() {
        // Reads the ids of the root, source and current folder services, so all three must be set
        // when it is called.
        return "SequenceSearchRetrieveCallback{" +
                "rootSearchResultsService=" + rootService.getUniqueID() +
                ", sourceService=" + sourceService.getUniqueID() +
                ", canceled=" + canceled +
                ", hasShutdown=" + finished +
                ", folderViewFolder=" + getService().getUniqueID() +
                ", resultNames=" + queryNames.size() +
                ", resultIndex=" + getQueryIndex() +
                '}';
    }

    // saves the pending folder view to the current results folder, keeping the notes and document properties of the folder view already there
    private void saveFolderView() throws DatabaseServiceException {
        // The lock serialises this with the pending-view writes in setFolderViewDocument.
        synchronized (lock) {
            // Does nothing when there is no folder yet, no pending view, or the folder was
            // deleted.
            if (state.a_4() == null || pendingFolderView == null || getService().isDeleted()) {
                return;
            }
            FolderView toSave = ((FolderViewDocument) pendingFolderView.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
            AnnotatedPluginDocument folderViewDocument = getService().getFolderViewDocument();
            if (folderViewDocument == null) {
                // A folder whose view document is gone is reported as deleted during the search.
                throw new DatabaseServiceException("Search folder was deleted during the search.", false);
            }
            // Notes from the folder's current view are carried onto the new view so they are not
            // lost when it is replaced.
            copyNotes(folderViewDocument, pendingFolderView);

            FolderView folderViewFolder = ((FolderViewDocument) folderViewDocument.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
            Map<URN, Map<String, String>> toCopyFromOldFolderView = new HashMap<URN, Map<String, String>>();
            // Per-document properties already in the folder's view are copied into the new view so
            // that replacing it keeps them.
            for (URN urn : folderViewFolder.getDocumentUrns()) {
                toCopyFromOldFolderView.put(urn, folderViewFolder.getPropertiesForDocument(urn));
            }
            toSave.addDocumentProperties(toCopyFromOldFolderView);

            pendingFolderView.saveDocument();

            getService().setFolderViewDocument(pendingFolderView, ProgressListener.EMPTY);
            // Cleared so a second call, e.g. from finish after a folder switch, does not save the
            // same view again.
            pendingFolderView = null;
        }
    }

    /**
     * Produces a default folder view with the same fields and sort field, named "dummy". It is
     * only used while creating or configuring the folder.
     */
    private static AnnotatedPluginDocument toFolderViewDocument(AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        FolderViewDocument doc = (FolderViewDocument) folderViewDocument.getDocumentOrThrow(DatabaseServiceException.class);
        FolderView view = doc.getFolderView();
        FolderViewDocument defaultFolderViewDocument = new DefaultFolderViewDocument(view.getPropertyFields(), view.getDefaultSortingField());
        AnnotatedPluginDocument dummyDocument = DocumentUtilities.createAnnotatedPluginDocument(defaultFolderViewDocument);
        dummyDocument.setName("dummy");
        return dummyDocument;
    }

    protected boolean _isCanceled() {
        // Also reports canceled once finished or when the attached progress listener is canceled.
        return canceled.get() || finished.get() || progressListener.isCanceled();
    }

    private String statusText = null;

    protected void _setStatus(String s, long time, boolean indeterminate, long leftToScan, long minsPerScan, long newlyHitSequenceCount) {
        setStatusText(s);
    }

    /**
     * The first call always fires, even with "". After that, empty strings and unchanged text are
     * ignored. For example, "A", "", "A", "B" fires "A" and then "B".
     */
    private void setStatusText(String s) {
        if (statusText == null || (!"".equals(s) && !statusText.equals(s))) {
            statusText = s;
            statusProvider.fireStatusChanged(1, statusText);
        }
    }

    /**
     * Skipped when canceled or when a.c() is true. Inside a BLAST thread, a "don't show again"
     * dialog keyed by the BLAST name is used.
     */
    public void issueWarning(String message, String title) {
        if (isCanceled()) {
            return;
        }
        if (a.c()) {
            return;
        }
        @Nullable String blastName = getBlastName();
        if (blastName != null) {
            String[] options = new String[]{"OK"};
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(options, title, null, Dialogs.DialogIcon.INFORMATION), message, blastName, "Don't show again");
        } else {
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Picks the key by scanning the current thread's stack for a class name containing the given
     * text.
     */
    @Nullable
    private static String getBlastName() {
        if (stackContains("LocalBlastExecutionThread")) {
            return "LocalBlast";
        } else if (stackContains("NcbiBlastBatch")) {
            return "NCBIBlast";
        }
        return null;
    }

    private static boolean stackContains(String name) {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().contains(name)) {
                return true;
            }
        }
        return false;
    }

    private void updateStatus() {
        setStatusText(state.a_5());
    }


    /**
     * Starts as EMPTY until setProgressListener replaces it.
     */
    private ProgressListener progressListener = EMPTY;

    /**
     * Progress, indeterminate state and messages go both to the attached listener and to the
     * state, which supplies the status text.
     */
    protected void _setProgress(double progress) {
        progressListener.setProgress(progress);
        state.a(progress);
        updateStatus();
    }

    protected void _setIndeterminateProgress() {
        progressListener.setIndeterminateProgress();
        state.a_6();
        updateStatus();
    }

    protected void _setMessage(String message) {
        progressListener.setMessage(message);
        state.a(message);
        updateStatus();
    }

    private StatusProvider statusProvider;
    private SequenceSearchOptions searchOptions;
    private String operationId;

    public void removeSearchCancelledListener(SimpleListener l) {
        cancelledListeners.remove(l);
    }

    public void addSearchCancelledListener(SimpleListener l) {
        cancelledListeners.add(l);
    }

    /**
     * Sets finished first so later adds, folder changes and finish are ignored, then writes any
     * pending view. Errors are only printed.
     */
    void abandon() {
        finished.set(true);
        try {
            saveFolderView();
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    void fireCancelled() {
        // getAndSet makes sure listeners fire at most once, even when several threads cancel at
        // once.
        if (canceled.getAndSet(true)) {
            return;
        }
        cancelledListeners.fire();
    }

    public String getSearchId() {
        return searchId;
    }

    /**
     * Multi-query searches are named after the root folder, or "Batch Search" without one; a
     * single query uses its own name.
     */
    public String getSearchName() {
        if (queryNames.size() > 1) {
            return rootService != null ? rootService.getFolderName() : "Batch Search";
        }
        return queryNames.get(0);
    }

    /**
     * Only the URNs are kept; finish removes these documents from the root service.
     */
    public void addResultDocuments(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument d : documents) {
            resultUrns.add(d.getURN());
        }
    }

    /**
     * Both values must be set for addSearchHistory to write history entries.
     */
    public void setSearchOptions(SequenceSearchOptions searchOptions, String operationId) {
        this.searchOptions = searchOptions;
        this.operationId = operationId;
    }


    private final Object remoteJobLock = new Object();

    /**
     * Created on the first call under remoteJobLock and reused afterwards. The shutdown hook
     * passed on later calls is ignored.
     */
    public GeneiousRemoteService.RemoteJob getRemoteJob(SequenceSearchShutdownHookService shutdownHookService) {
        synchronized (remoteJobLock) {
            if (remoteJob == null) {
                remoteJob = new GeneiousRemoteService.RemoteJob(getSearchId(), "Search: " + getSearchName(), GeneiousRemoteService.JobStatus.RUNNINNG, startDate, shutdownHookService);
            }
        }
        return remoteJob;
    }

    /**
     * Set only by tests; finish writes the partial-hits message here instead of showing a dialog.
     */
    private AtomicReference<String> testMessage;

    void setTestMessage(AtomicReference<String> testMessage) {
        this.testMessage = testMessage;
    }

    public AtomicReference<String> getTestMessage() {
        return testMessage;
    }

    public void setProgressListener(ProgressListener object) {
        this.progressListener = object;
    }
}
