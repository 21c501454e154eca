/*
 * Stores the results of a database sequence search, one results folder per query under a root
 * results service, and keeps enough state to restart the search from its last resume point. The
 * constructor records the result names and query URNs. setPropertyFields or setFolderViewDocument
 * then opens the next folder and advances resultIndex, and _add copies each hit into that folder.
 * setSearchResumptionIdentifier snapshots the status, empties the since-resume lists and asks the
 * manager to save. toXML writes that snapshot and the XML constructor rebuilds it. resumeSearch
 * rolls back what was added after the snapshot, restarts the source search and ends in
 * searchFinished, which reports the outcome and cleans up.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Restoring needs a manager and a service lookup, so the Element-only constructor and fromXML both
 * throw and only the three-argument constructor can rebuild an instance.
 */
class SequenceSearchRetrieveCallback extends RetrieveCallback implements XMLSerializable {
    private final WritableDatabaseService rootSearchResultsService;
    private final DatabaseService sourceService;
    /**
     * Set only by cancelSearch and never cleared; _add and _isCanceled read it from any thread.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Makes _add drop documents without firing the cancel listeners or marking the search as
     * canceled.
     */
    private AtomicBoolean dontSaveResults = new AtomicBoolean(false);
    private final SimpleListenerManager cancelListeners = new SimpleListenerManager();
    /**
     * Folder receiving the current query's hits; null until the first folder is created, and _add
     * throws while it is null.
     */
    private WritableDatabaseService folderViewFolder;

    /**
     * Token handed back to sourceService.resumeSearch; while it is null it is left out of the XML.
     */
    private String searchResumptionIdentifier = null;
    /**
     * One entry per query; whether there is more than one entry decides where the status provider
     * goes, which folders are deleted on empty results, and what getName returns.
     */
    final List<String> resultNames;

    /**
     * index of the folder we are currently adding documents too
     */
    int resultIndex = 0;

    /**
     * The urns of documents downloaded since the last resume point.  These documents are removed from the search
     * results service before the search is resumed (at the latest resume point)
     */
    final List<URN> documentsDownloadedSinceLastResumePoint;
    /**
     * URNs of documents to remove from the root results service in searchFinished; they are kept
     * in the XML so they survive a restart.
     */
    final List<URN> documentsToDeleteWhenComplete;

    /**
     * WritableDatabaseServices that have been created in rootSearchResultsService since the last resume point.  These
     * services which will need to be removed when the search is resumed from the last resume point.
     */
    final List<WritableDatabaseService> foldersCreatedSinceLastResumePoint;

    /**
     * Urns of the documents that were used to query the search services.
     */
    List<URN> queryUrns;


    // variables for keeping track of the status
    private double progress = 0.0; // progress as of the next resume point
    private String message = "Searching...";
    private boolean indeterminant = true;

    /**
     * Snapshot copied in setSearchResumptionIdentifier; toXML writes these rather than the live
     * values, so a restored search reports the status it had at its last resume point.
     */
    private String messageAtLastResumePoint = "Searching";
    private boolean indeterminantAtLastResumePoint = true;
    private double progressAtLastResumePoint = 0.0;
    private int resultIndexAtLastResumePoint = 0; // the index of the results folder we were adding to at the last resume point
    private WritableDatabaseService folderViewFolderAtLastResumePoint;
    private StatusProvider statusProvider;
    /**
     * When null, setSearchResumptionIdentifier returns false and searchFinished has no manager to
     * deregister from.
     */
    private final ResumableSearchManager searchesManager;

// XML keys
    private static final String TAG_INDETERMINANT = "indeterminant";
    private static final String TAG_PROGRESS = "progress";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_RESULT_INDEX = "resultIndex";
    private static final String TAG_CURRENT_RESULTS_SERVICE_ID = "currentResultsServiceId";
    private static final String TAG_SOURCE_SERVICE_ID = "sourceServiceId";
    private static final String TAG_ROOT_RESULTS_SERVICE_ID = "rootResultsServiceId";
    private static final String TAG_RESULT_NAMES = "resultNames";
    private static final String TAG_DOWNLOADED_DOCUMENTS = "downloadedDocuments";
    private static final String TAG_SEARCH_RESUMPTION_IDENTIFIER = "searchResumptionIdentifier";
    private static final String TAG_DOCUMENTS_TO_DELETE = "documentsToDeleteWhenComplete";
    private static final String TAG_FOLDERS_CREATED_SINCE_LAST_RESUME = "foldersCreatedSinceLastResume";
    private static final String TAG_QUERY_URNS = "queryUrns";

    /**
     * The queries are matched to names by index: the query at position i gives the folder for
     * resultNames[i] its query document in setPropertyFields.
     */
    public SequenceSearchRetrieveCallback(WritableDatabaseService rootSearchResultsService, List<String> names, List<AnnotatedPluginDocument> queries,
                                   DatabaseService sourceService, ResumableSearchManager searchesManager) {
        this.rootSearchResultsService = rootSearchResultsService;
        this.sourceService = sourceService;
        this.searchesManager = searchesManager;

        resultNames = new ArrayList<String>(names);
        documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        documentsToDeleteWhenComplete = new ArrayList<URN>();

        // The status button routes to cancelSearch, which fires the cancel listeners only once.
        statusProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                cancelSearch();
            }
        };
        statusProvider.fireStatusChanged(1, "Searching...");

        // Only multi-query searches show status on the root service, and only if it is registered;
        // single-query searches attach the provider to their results folder in
        // setFolderViewDocument.
        if(names.size() > 1 && ServiceUtilities.getService(rootSearchResultsService.getUniqueID()) != null) {
            PrivateApiUtilities.setServiceStatusProvider(rootSearchResultsService.getUniqueID(), statusProvider);
            PrivateApiUtilities.setSelectedService(rootSearchResultsService.getUniqueID());
        }
        // Field initializers run before the constructor body, so serviceListener already exists
        // here even though it is declared further down.
        addServiceListener();

        // keep a reference to the query documents
        queryUrns = new ArrayList<URN>();
        for (AnnotatedPluginDocument query : queries) {
            queryUrns.add(query.getURN());
        }
    }


    /**
     * Will listen for a deletion of the search folders as this will most likely mean we need to cancel
     */
    private final GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
        public void statusChanged(GeneiousService.ServiceStatus status) {
            // do nothing
        }

        public void nameChanged() {
            // do nothing
        }

        public void serviceTreeLabelChanged() {
            // do nothing
        }

        public void iconsChanged() {
            // do nothing
        }

        public void childServiceAdded(GeneiousService service) {
            // do nothing
        }

        public void setMessage(String message) {
            // do nothing
        }

        // Compares by identity, so only removal of the current results folder or of the root
        // itself cancels the search; removing an earlier query's folder does not.
        public void childServiceRemoved(GeneiousService service) {
            if(service == folderViewFolder || service == rootSearchResultsService) {
                // the results folder was removed.
                // lets start canceling the search
                cancelSearch();
            }
        }
    };

    /**
     * The root reports removal of its child folders and its parent reports removal of the root, so
     * both are watched.
     */
    private void addServiceListener() {
        rootSearchResultsService.addGeneiousServiceListener(serviceListener);
        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().addGeneiousServiceListener(serviceListener);
        }
    }

    private void removeServiceListener() {
        rootSearchResultsService.removeGeneiousServiceListener(serviceListener);
        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().removeGeneiousServiceListener(serviceListener);
        }
    }


    /**
     * Runs once at the end of a search, from resumeSearch or the caller that ran the search, and
     * deregisters the search, deletes the pending documents and removes empty result folders.
     */
    void searchFinished(boolean success) {
        // On success the last folder gets its folder views back; earlier folders were switched
        // back when the next folder was created.
        if (success && folderViewFolder != null){
            setShowFolderViews(true);
        }
        boolean noResults = true;
        // With several queries, noResults stays true only if every child is a writable folder with
        // zero documents. Children of 0 and 3 documents give false, any child that is not a
        // WritableDatabaseService gives false, and no children gives true.
        if (resultNames.size() != 1) {
            for (GeneiousService folder : rootSearchResultsService.getChildServices()) {
                if (!(folder instanceof WritableDatabaseService)) {
                    noResults = false;
                    break;
                }
                noResults = noResults && ((WritableDatabaseService)folder).getDocumentCount(true) == 0;
            }
        } else {
            // With one query, noResults needs a folder that exists and is empty; if no folder was
            // ever created, it is false and nothing is deleted.
            noResults = folderViewFolder != null && folderViewFolder.getDocumentCount(true) == 0;
        }

        if (statusProvider != null) {
            // An empty result clears the status text; a successful run reports completion, or
            // "Search canceled" if the cancel flag was set.
            if (noResults) {
                statusProvider.fireStatusChanged(0, "");
            } else if(success) {
                String complete = resultNames.size() > 1 ? "Search Complete, Results saved in sub-folders (see Sources on left)" : "Search complete";
                statusProvider.fireStatusChanged(0, isCanceled() ? "Search canceled" : complete);
            } else {
                statusProvider.fireStatusChanged(3, "Search failed");
            }
        }
        if (searchesManager != null) {
            searchesManager.removeSearch(this);
        }

        // we need to delete these once the search has finished
        for (URN urn : documentsToDeleteWhenComplete) {
            // Documents that no longer resolve are skipped, and a failed removal is ignored so the
            // rest of the list is still processed.
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if (doc != null) {
                try {
                    rootSearchResultsService.removeDocument(doc, EMPTY);
                } catch (DatabaseServiceException ignore) {
                    // the doc may have been deleted already?
                }
            }
        }

        // Removed before the folder deletions below, so deleting our own result folders does not
        // reach childServiceRemoved and call cancelSearch.
        removeServiceListener();

        if (noResults) {
            // The dialog appears only for a search that finished normally; for a name such as
            // "Search: abc" it shows "abc".
            if (!canceled.get() && success) {
                Dialogs.showMessageDialog("<html><b>No results found</b> for the search \"" + this.getName().replace("Search: ", "") + "\".</html>", "No results found", null, Dialogs.DialogIcon.INFORMATION);
            }

            try {
                // remove our own folder
                if (folderViewFolder != null) {
                    rootSearchResultsService.removeChildFolder(folderViewFolder.getFolderName());
                }
                // also remove the root folder if it held the results of several queries
                if (resultNames.size() > 1 && rootSearchResultsService.getParentService() instanceof WritableDatabaseService) {
                    WritableDatabaseService rootFolder = (WritableDatabaseService)rootSearchResultsService.getParentService();
                    rootFolder.removeChildFolder(rootSearchResultsService.getFolderName());
                }
            } catch (DatabaseServiceException e) {
                // eat exception
            }
        }
    }

    /**
     * Wraps the plain document and delegates to the annotated overload; both lock the same
     * monitor, so the nested call does not block.
     */
    protected synchronized void _add(PluginDocument document, Map<String, Object> fields) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), fields);
    }

    /**
     * Hits go only to the current folder. Canceled or stopped searches drop them silently, and a
     * folder with no parent counts as deleted and cancels the search. A failed copy while the
     * folder is still attached throws CallbackException, an unchecked exception that ends the
     * search; once the folder is detached it cancels instead.
     */
    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> propValues) {
        if(folderViewFolder == null) {
            throw new IllegalStateException("setPropertyFields or setFolderViewDocument must be called before adding documents");
        }
        if(canceled.get() || dontSaveResults.get()) {
            return;
        }
        // Folders whose class name contains "Test" skip this parent check.
        if(folderViewFolder.getParentService() == null && !folderViewFolder.getClass().getName().contains("Test")) {
            // the folder must not exist anymore so stop adding documents
            cancelSearch();
            return;
        }
        document.setSourceService(sourceService); // make sure the source service is set correctly
        try {
            AnnotatedPluginDocument d = folderViewFolder.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, propValues);
            // The URN of the stored copy, not of the incoming document, is recorded so
            // resumeSearch can delete exactly what was added since the last resume point.
            documentsDownloadedSinceLastResumePoint.add(d.getURN());

        } catch (DatabaseServiceException e) {
            if(folderViewFolder.getParentService() != null){
                throw new CallbackException("Failed to save search result document", e);  
            }
            // The user may have deleted the WritableDatabaseService during the search
            cancelSearch();
        }
    }

    /**
     * Builds the folder-view document for the query at resultIndex. With 2 query URNs and 3 names,
     * the third folder gets a null query because queryUrns.size() is not greater than 2.
     */
    public synchronized void setPropertyFields(List<DocumentField> columns, DocumentField linkField) {
        AnnotatedPluginDocument query = null;
        if (queryUrns.size() > resultIndex) {
            query = DocumentUtilities.getDocumentByURN(queryUrns.get(resultIndex));
        }
        String name = resultNames.get(resultIndex);
        setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(name, query, columns, linkField)));
    }

    /**
     * Must be called once per query, in order; with 3 names a fourth call finds resultIndex at 3
     * and throws.
     */
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument document) {
        if (resultIndex >= resultNames.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + resultNames.size());
        }
        updateStatus();
        String name = resultNames.get(resultIndex);
        String docName = document.getName();
        // A non-empty document name takes priority over the stored result name.
        if (docName != null && docName.length() > 0) {
            name = docName;
        }
        // Resolves name clashes against the folders already under the root, so repeated searches
        // do not collide.
        String nonConflictingName = FileUtils.getLegalSubFolderName(name, rootSearchResultsService);

        // The previous query's folder gets its folder views back before work moves on to a new
        // folder.
        if (this.folderViewFolder != null) {
            // since we are about to start search another query, lets stop showing folderviews for the last search.
            setShowFolderViews(true);
        }
        try {
            folderViewFolder = rootSearchResultsService.createFolderViewFolder(nonConflictingName, document);
            // Recorded so that, if the search resumes from an earlier point, this folder is
            // deleted and made again.
            foldersCreatedSinceLastResumePoint.add(this.folderViewFolder);
        } catch (DatabaseServiceException e) {
            throw new CallbackException("failed to create results folder", e);
        }

        // Outside tests, waits with a limit of 5000 for the new folder to initialize. A
        // single-query search puts its status on the folder and selects only the first folder.
        // Folder views stay hidden while the search fills the folder, and a folder that does not
        // initialize throws.
        if (!TestGeneious.isRunningTest()) {
            if (PrivateApiUtilities.isServiceInitialized(folderViewFolder.getUniqueID(), 5000)) {
                if(resultNames.size() == 1) {
                    PrivateApiUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
                    if (resultIndex == 0) {
                        PrivateApiUtilities.setSelectedService(folderViewFolder.getUniqueID());
                    }
                }
                setShowFolderViews(false);
            } else {
                // folder didn't initialize so lets get out of here
                throw new CallbackException("failed to create results folder", new IllegalStateException("folder didn't initialize"));
            }

        }
        // Incremented last, so any exception above leaves resultIndex pointing at the same query.
        resultIndex++;
    }

    /**
     * Needs folderViewFolder to be non-null; callers only reach it once a folder exists. Nothing
     * is set if the folder is no longer registered.
     */
    private void setShowFolderViews(boolean showFolderViews) {
        if (ServiceUtilities.getService(folderViewFolder.getUniqueID()) != null) {
            // only set this if the folder still exists.
            PrivateApiUtilities.setShowFolderViews(folderViewFolder.getUniqueID(), showFolderViews);
        }
    }

    protected boolean _isCanceled() {
        return canceled.get();
    }

    /**
     * Only the message reaches the status provider; the byte counts, speed and remaining time are
     * dropped.
     */
    protected void _setStatus(String message, long downloadedBytes, boolean downloadedBytesIsActual, long totalLengthBytes, long speedBytesPerSecond, long secondsRemaining) {
        statusProvider.fireStatusChanged(1, message);
    }

    /**
     * Warnings arriving after cancellation are dropped, so a canceled search raises no further
     * dialogs.
     */
    public void issueWarning(String title, String warning) {
        if (isCanceled()) {
            return;
        }
        Dialogs.showMessageDialog(title, warning, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * The status and current folder are snapshotted first and the since-resume lists emptied
     * before saveSearch, so the saved state is exactly this resume point. Returns false, saving
     * nothing, when there is no manager.
     */
    public synchronized boolean setSearchResumptionIdentifier(String resumptionIdentifier) {
        if(searchesManager == null) {
            return false; // we do not support search resumption.
        }
        // store the status (progress and message)
        messageAtLastResumePoint = message;
        indeterminantAtLastResumePoint = indeterminant;
        progressAtLastResumePoint = progress;
        resultIndexAtLastResumePoint = resultIndex;
        folderViewFolderAtLastResumePoint = this.folderViewFolder;
        // the folders created since last resume point will be marked as the last resume point
        foldersCreatedSinceLastResumePoint.clear();


        // now update the identifier
        this.searchResumptionIdentifier = resumptionIdentifier;
        // the downloaded document will be the last resume point
        documentsDownloadedSinceLastResumePoint.clear();

        // save the search to persistent storage
        searchesManager.saveSearch(this);
        return true; //we support resuming. indicate such
    }

    /**
     * While indeterminate only the message is shown; otherwise progress 0.25 becomes 25 percent,
     * rounded to one decimal place and placed before the message.
     */
    private void updateStatus() {
        String statusMessage;
        if (indeterminant) {
            statusMessage = message;
        } else {
            statusMessage = Utils.roundDouble(progress * 100, 1) + "% complete, " + message;
        }
        statusProvider.fireStatusChanged(1, statusMessage);
    }

    /**
     * Switches to determinate display; _setIndeterminateProgress switches back but keeps the last
     * fraction for the next determinate update.
     */
    protected synchronized void _setProgress(double fractionComplete) {
        indeterminant = false;
        progress = fractionComplete;
        updateStatus();
    }

    protected synchronized void _setIndeterminateProgress() {
        indeterminant = true;
        updateStatus();
    }

    protected synchronized void _setMessage(String message) {
        this.message = message;
        updateStatus();
    }

    public void removeSearchCancelledListener(SimpleListener listener) {
        cancelListeners.remove(listener);
    }

    public void addSearchCancelledListener(SimpleListener listener) {
        cancelListeners.add(listener);
    }

    //if stopping search, don't save the docs - intended for cancelling a search that will be resumed later
    synchronized void stopSavingResults() {
        dontSaveResults.set(true);
    }

    /**
     * getAndSet makes this idempotent: only the first call fires the listeners, and the flag is
     * never reset.
     */
    void cancelSearch() {
        if(canceled.getAndSet(true)) {
            return;
        }
        cancelListeners.fire();
    }


    /**
     * The cause's message is appended, so a folder that fails to initialize yields "failed to
     * create results folder. folder didn't initialize"; the cause must not be null.
     */
    static final class CallbackException extends RuntimeException {
        public CallbackException(String message, Throwable cause) {
            super(message + ". " + cause.getMessage(), cause);
        }
    }

    public SequenceSearchRetrieveCallback(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("SequenceSearchRetrieveCallback should be deserialized using SequenceSearchRetrieveCallback(Element, SequenceSearchResumptionManager,                                          ServiceGetter)");
    }

    /**
     * Sets live and snapshot fields to the same stored values, so a save before the next resume
     * point writes the same state again. A missing source or root service, a missing current
     * folder named in the XML, or a malformed downloaded or to-delete URN throws
     * XMLSerializationException. The resumption identifier, current folder and query list are
     * optional.
     */
    public SequenceSearchRetrieveCallback(Element element, ResumableSearchManager searchesHelper, ServiceLookup serviceLookup) throws XMLSerializationException {
        searchesManager = searchesHelper;
        indeterminant = Boolean.parseBoolean(element.getChildText(TAG_INDETERMINANT));
        indeterminantAtLastResumePoint = indeterminant;
        progress = Double.parseDouble(element.getChildText(TAG_PROGRESS));
        progressAtLastResumePoint = progress;
        message = element.getChildText(TAG_MESSAGE);
        messageAtLastResumePoint = message;
        resultIndex = Integer.parseInt(element.getChildText(TAG_RESULT_INDEX));
        resultIndexAtLastResumePoint = resultIndex;

        if (element.getChild(TAG_SEARCH_RESUMPTION_IDENTIFIER) != null) {
            searchResumptionIdentifier = element.getChildText(TAG_SEARCH_RESUMPTION_IDENTIFIER);
        }
        if (element.getChild(TAG_CURRENT_RESULTS_SERVICE_ID) != null) {
            final String serviceId = element.getChildText(TAG_CURRENT_RESULTS_SERVICE_ID);
            GeneiousService service = serviceLookup.getServiceById(serviceId);
            folderViewFolder = (WritableDatabaseService)service;
            if (folderViewFolder == null) {
                throw new XMLSerializationException("The results folder " + serviceId + " could not be found");  
            }
            folderViewFolderAtLastResumePoint = folderViewFolder;
        }
        String sourceServiceId = element.getChildText(TAG_SOURCE_SERVICE_ID);
        sourceService = (DatabaseService)serviceLookup.getServiceById(sourceServiceId);
        if (sourceService == null) {
            throw new XMLSerializationException("The sequence database " + sourceServiceId + " could not be found");
        }
        String rootResultsServiceId = element.getChildText(TAG_ROOT_RESULTS_SERVICE_ID);
        rootSearchResultsService = (WritableDatabaseService)serviceLookup.getServiceById(rootResultsServiceId);
        if (rootSearchResultsService == null) {
            final String serviceId = rootResultsServiceId;
            throw new XMLSerializationException("The results folder " + serviceId + " could not be found");
        }
        resultNames = new ArrayList<String>();
        for (Object name : element.getChild(TAG_RESULT_NAMES).getChildren()) {
            if (name instanceof Element) {
                resultNames.add(((Element) name).getText());
            }
        }
        foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        // Folders that no longer resolve or are not writable are dropped, so resumeSearch will not
        // try to delete them.
        for (Object fId : element.getChild(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME).getChildren()) {
            if (fId instanceof Element) {
                GeneiousService folder = serviceLookup.getServiceById(((Element) fId).getText());
                if (folder != null && folder instanceof WritableDatabaseService) {
                    foldersCreatedSinceLastResumePoint.add((WritableDatabaseService)folder);    
                }
            }
        }
        documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        for (Object urn : element.getChild(TAG_DOWNLOADED_DOCUMENTS).getChildren()) {
            if (urn instanceof Element) {
                try {
                    documentsDownloadedSinceLastResumePoint.add(URN.fromXML(((Element) urn)));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse downloaded document URN", e);
                }
            }
        }
        documentsToDeleteWhenComplete = new ArrayList<URN>();
        for (Object urn : element.getChild(TAG_DOCUMENTS_TO_DELETE).getChildren()) {
            if (urn instanceof Element) {
                try {
                    documentsToDeleteWhenComplete.add(URN.fromXML(((Element) urn)));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse document to delete URN", e);
                }
            }
        }
        queryUrns = new ArrayList<URN>();
        // A malformed query URN stops the reading; URNs read before it are kept and the rest are
        // lost.
        try {
            Element queriesElement = element.getChild(TAG_QUERY_URNS);
            if (queriesElement != null) {
                for (Object e : queriesElement.getChildren()) {
                    queryUrns.add(URN.fromXML((Element)e));
                }
            }
        } catch (MalformedURNException e) {
            // ignore
        }

        // The listener and status provider are not serialized, so they are attached again here;
        // updateStatus at once replaces "Resuming Search..." with the restored message.
        addServiceListener();
        statusProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                cancelSearch();
            }
        };
        statusProvider.fireStatusChanged(1, "Resuming Search...");
        updateStatus();
    }

    /**
     * Scalar status comes from the snapshot, but the since-resume lists are live, so a save made
     * between resume points records what resumeSearch must roll back.
     */
    public Element toXML() {
        Element element = new Element("SequenceSearchRetrieveCallback");
        Utils.addTextElement(element, TAG_ROOT_RESULTS_SERVICE_ID, rootSearchResultsService.getUniqueID());
        Utils.addTextElement(element, TAG_SOURCE_SERVICE_ID, sourceService.getUniqueID());
        if (folderViewFolderAtLastResumePoint != null) {
            Utils.addTextElement(element, TAG_CURRENT_RESULTS_SERVICE_ID, folderViewFolderAtLastResumePoint.getUniqueID());
        }
        Utils.addTextElement(element, TAG_RESULT_INDEX, "" + resultIndexAtLastResumePoint);
        Utils.addTextElement(element, TAG_MESSAGE, messageAtLastResumePoint);
        Utils.addTextElement(element, TAG_PROGRESS, "" + progressAtLastResumePoint);
        Utils.addTextElement(element, TAG_INDETERMINANT, "" + indeterminantAtLastResumePoint);
        if(searchResumptionIdentifier != null) {
            Utils.addTextElement(element, TAG_SEARCH_RESUMPTION_IDENTIFIER, searchResumptionIdentifier);
        }
        Element resultNamesElement = new Element(TAG_RESULT_NAMES);
        for (String name : resultNames) {
            Utils.addTextElement(resultNamesElement, "name", name);
        }
        element.addContent(resultNamesElement);
        Element foldersCreatedElement = new Element(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME);
        for (WritableDatabaseService folder : foldersCreatedSinceLastResumePoint) {
            Utils.addTextElement(foldersCreatedElement, "folder", folder.getUniqueID());
        }
        element.addContent(foldersCreatedElement);

        Element downloadedDocumentsElement = new Element(TAG_DOWNLOADED_DOCUMENTS);
        for (URN urn : documentsDownloadedSinceLastResumePoint) {
            downloadedDocumentsElement.addContent(urn.toXML("urn"));
        }
        element.addContent(downloadedDocumentsElement);

        Element toDelete = new Element(TAG_DOCUMENTS_TO_DELETE);
        for (URN urn : documentsToDeleteWhenComplete) {
            toDelete.addContent(urn.toXML("urn"));
        }
        element.addContent(toDelete);

        Element queryElement = new Element(TAG_QUERY_URNS);
        // The query element is attached before it is filled; JDOM keeps the child reference, so
        // the URNs added below still appear in the output.
        element.addContent(queryElement);
        for (URN queryUrn : queryUrns) {
            queryElement.addContent(queryUrn.toXML("query"));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use SequenceSearchRetreiveCallback(org.jdom.Element) instead");
    }

    /**
     * Call on an instance rebuilt from XML. It removes documents and folders added after the last
     * resume point, restarts the source search, which calls back into this object, and always ends
     * in searchFinished.
     */
    public void resumeSearch() {
        // if the search has already started then prepare the results as described by this callback
        if (folderViewFolder != null) {
            if(resultNames.size() == 1 && !folderViewFolder.getClass().getName().contains("Test")) {
                PrivateApiUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
            }
            setShowFolderViews(false); // the search is still in progress so lets not show the folder views

            // Documents added after the snapshot lie either in the snapshot's folder, handled
            // here, or in folders created since, which are removed whole below.
            for (URN downloadedDoc : documentsDownloadedSinceLastResumePoint) {
                try {
                    // remove any documents that where added since the last resume point,
                    // in case there has been some duplicates
                    AnnotatedPluginDocument downloadedDocument = DocumentUtilities.getDocumentByURN(downloadedDoc);
                    if (downloadedDocument != null) {
                        folderViewFolder.removeDocument(downloadedDocument, ProgressListener.EMPTY);
                    }
                }catch (DatabaseServiceException e) {
                    e.printStackTrace();  // log and carry on
                }
            }
            // Each folder is removed by name from the root; failures are printed and the remaining
            // folders are still attempted.
            for (WritableDatabaseService folderCreated : foldersCreatedSinceLastResumePoint) {
                try {
                    // Remove and folders that where added since the last resume point,
                    // in case there has been some duplicates
                    rootSearchResultsService.removeChildFolder(folderCreated.getFolderName());
                }catch (DatabaseServiceException e) {
                    e.printStackTrace();  // log and carry on
                }
            }
            foldersCreatedSinceLastResumePoint.clear(); // these were removed above
        }

        if(resultNames.size() > 1) {
            PrivateApiUtilities.setServiceStatusProvider(rootSearchResultsService.getUniqueID(), statusProvider);
        }


        boolean success = true;
        try {
            // Blocks until the source finishes; a cancellation exception fails the search without
            // a dialog.
            sourceService.resumeSearch(searchResumptionIdentifier, this);
        } catch (DatabaseServiceException e) {
            if(!(e instanceof DocumentRetrievalCanceledException)) {
                Dialogs.showMessageDialog(e.getMessage(), "Search Failed", null, Dialogs.DialogIcon.INFORMATION);
            }
            success = false;
        }
        searchFinished(success);
    }


    /**
     * @return a suitable name for this search.
     */
    public String getName() {
        // Several queries use the root folder's name; a single query uses its one result name.
        if(resultNames.size() > 1) {
            return rootSearchResultsService.getName(); // lets use the name of the root search results service
        }
        return resultNames.get(0);
    }

    /**
     * Only URNs are kept; the documents are looked up again in searchFinished and skipped if they
     * no longer exist.
     */
    public void setDocumentToDeleteWhenSearchComplete(List<AnnotatedPluginDocument> document) {
        for (AnnotatedPluginDocument annotatedPluginDocument : document) {
            documentsToDeleteWhenComplete.add(annotatedPluginDocument.getURN());
        }
    }
}
