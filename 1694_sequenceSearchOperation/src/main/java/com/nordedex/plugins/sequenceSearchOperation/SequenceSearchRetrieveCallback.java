/*
 * Saves the documents returned by a sequence database search into results folders under a root
 * results service, and reports progress through a status provider whose button cancels the search.
 * Each query name needs its own folder, made by setFolderViewDocument or setPropertyFields, before
 * _add can store documents in it. setSearchResumptionIdentifier takes a snapshot of the status,
 * the result index and the current folder, clears the lists of what was added since, and passes
 * the callback to the search store. toXML writes that snapshot and the Element constructor reads
 * it back. resumeSearch removes what was added after the snapshot, runs the source service's
 * resume, and then searchFinished reports the outcome and tidies up.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DefaultFolderViewDocument;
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
 * Stores results on the caller's thread and also serves as a persisted resume record, so the live
 * fields and the AtLastResumePoint fields have to be kept apart.
 */
class SequenceSearchRetrieveCallback extends RetrieveCallback implements XMLSerializable {
    private final WritableDatabaseService rootSearchResultsService;
    private final DatabaseService sourceService;
    private final SearchResumeStore searchesManager;
    /**
     * Set once by cancelSearch and never cleared. _add, _isCanceled, issueWarning and
     * searchFinished all read it.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Once set by stopSavingResults, _add drops incoming documents without cancelling the search.
     */
    private AtomicBoolean dontSaveResults = new AtomicBoolean(false);
    private final SimpleListenerManager cancelListeners = new SimpleListenerManager();
    /**
     * The folder that receives documents. It is replaced on each setFolderViewDocument call and
     * stays null until the first one, and _add throws while it is null.
     */
    private WritableDatabaseService folderViewFolder;
    private String searchResumptionIdentifier = null;
    /**
     * One entry per query. A single entry means one result folder that gets the status provider
     * itself. More than one means sub-folders under the root, which carries the status.
     */
    final List<String> resultNames;
    /**
     * Index of the next query name to use. Only setFolderViewDocument advances it, and once it
     * reaches resultNames.size() further calls throw.
     */
    int resultIndex = 0;
    /**
     * URNs of the saved copies since the last resume point. resumeSearch deletes them from the
     * current folder so a resumed search does not store them twice.
     */
    final List<URN> documentsDownloadedSinceLastResumePoint;
    /**
     * Removed from the root results service by searchFinished. The list is persisted, so the
     * removal still happens after a restart.
     */
    final List<URN> documentsToDeleteWhenComplete;
    /**
     * Folders made since the last resume point. resumeSearch removes them whole, because the
     * resumed search creates them again.
     */
    final List<WritableDatabaseService> foldersCreatedSinceLastResumePoint;

    //status related stuff
    private double progress = 0;
    private String message = "Searching...";
    private boolean indeterminant = true;

    /**
     * Snapshot taken by setSearchResumptionIdentifier. toXML writes these values rather than the
     * live ones, so a restored search starts from the state that matches its resumption
     * identifier.
     */
    private String messageAtLastResumePoint = "Searching";
    private boolean indeterminantAtLastResumePoint = true;
    private double progressAtLastResumePoint = 0;
    private int resultIndexAtLastResumePoint = 0;
    private WritableDatabaseService folderViewFolderAtLastResumePoint;
    private StatusProvider statusProvider;

    /**
     * XML element names shared by toXML and the Element constructor. Renaming one makes searches
     * saved earlier unreadable.
     */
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

    //constructor


    public SequenceSearchRetrieveCallback(WritableDatabaseService targetService, List<String> resultNames, DatabaseService sourceService, SearchResumeStore searchesManager) {
        this.rootSearchResultsService = targetService;
        this.sourceService = sourceService;
        this.searchesManager = searchesManager;
        // Copied so that later changes to the caller's list cannot shift resultIndex lookups.
        this.resultNames = new ArrayList<String>(resultNames);
        documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        documentsToDeleteWhenComplete = new ArrayList<URN>();

        // Pressing the status button cancels the search through the same path as removing a
        // watched folder.
        statusProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                cancelSearch();
            }
        };
        statusProvider.fireStatusChanged(1, "Searching...");
        // With several queries the status shows on the root, and only if the root is a registered
        // service. A single query attaches its status to its folder later, in
        // setFolderViewDocument.
        if (resultNames.size() > 1 && ServiceUtilities.getService(targetService.getUniqueID()) != null) {
            PrivateApiUtilities.setServiceStatusProvider(targetService.getUniqueID(), statusProvider);
            PrivateApiUtilities.setSelectedService(targetService.getUniqueID());
        }
        addServiceListener();
    }

    /**
     * Only childServiceRemoved acts. It cancels when the removed child is the current folder or
     * the root. It is registered on the root to catch removal of a sub-folder, and on the root's
     * parent to catch removal of the root itself.
     */
    private final GeneiousServiceListener serviceListener = new GeneiousServiceListener(){
        public void childServiceAdded(GeneiousService service) {
        }

        public void childServiceRemoved(GeneiousService service) {
            if(service == folderViewFolder || service == rootSearchResultsService) {
                cancelSearch();
            }

        }

        public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        }

        public void nameChanged() {
        }

        public void serviceTreeLabelChanged() {
        }

        public void iconsChanged() {
        }

        public void setMessage(String message) {
        }
    };

    private void addServiceListener() {
        this.rootSearchResultsService.addGeneiousServiceListener(serviceListener);
        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().addGeneiousServiceListener(serviceListener);
        }
    }

    /**
     * Must unregister from the same services addServiceListener registered on, or the listener
     * stays attached after the search ends.
     */
    private void removeServiceListener() {
        this.rootSearchResultsService.removeGeneiousServiceListener(serviceListener);
        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().removeGeneiousServiceListener(serviceListener);
        }
    }

    /**
     * Decides whether the search found nothing. With one query, noResults is true only when a
     * folder exists and holds 0 documents, so a null folder counts as having results. With several
     * queries it starts true and any non-writable child or any child holding documents makes it
     * false. For example, sub-folders holding 0 and 3 documents give false, and a root with no
     * children gives true.
     */
    void searchFinished(boolean completedSuccessfully) {
        boolean noResults;
        if (resultNames.size() == 1) {
            WritableDatabaseService service = folderViewFolder;
            noResults = service != null && service.getDocumentCount(true) == 0;
        } else {
            noResults = true;
            for (GeneiousService child : rootSearchResultsService.getChildServices()) {
                if (!(child instanceof WritableDatabaseService)) {
                    noResults = false;
                    break;
                }
                noResults = noResults && ((WritableDatabaseService) child).getDocumentCount(true) == 0;
            }
        }
        //update status
        if (statusProvider != null) {
            // Code 1 is used while running, 0 on completion or when there were no results, and 3
            // on failure.
            if (noResults) {
                statusProvider.fireStatusChanged(0, "");
            } else {
                if(completedSuccessfully) {
                    String completeMessage = resultNames.size() > 1 ? "Search Complete, Results saved in sub-folders (see Sources on left)" : "Search complete";
                    statusProvider.fireStatusChanged(0, isCanceled() ? "Search canceled" : completeMessage);
                } else {
                    statusProvider.fireStatusChanged(3, "Search failed");
                }
            }
        }
        // The search is dropped from the store so it is not offered for resumption again.
        if(searchesManager != null) {
            searchesManager.removeSearch(this);
        }

        //delete documents
        for(URN urn : documentsToDeleteWhenComplete) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if(doc != null) {
                try {
                    rootSearchResultsService.removeDocument(doc, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    //ignore error deleting document
                }
            }
        }

        //clean up listener
        removeServiceListener();

        //tell user that no results found and delete empty folder
        if(noResults) {
            // The dialog appears only for a search that finished normally and was not cancelled.
            // The query text is getName with any "Search: " prefix removed.
            if(!canceled.get() && completedSuccessfully) {
                String query = getName();
                query = query.replace("Search: ", "");
                Dialogs.showMessageDialog("<html><b>No results found</b> for the search \"" + query + "\".</html>", "No results found", null, Dialogs.DialogIcon.INFORMATION);
            }


            //clean up folders - if error just continue
            try {
                // The service listener was removed just above, so these deletions do not reach
                // childServiceRemoved and trigger cancelSearch. With several queries the now-empty
                // root is also removed from its parent, but only when that parent is writable.
                if(folderViewFolder != null) {
                    rootSearchResultsService.removeChildFolder(folderViewFolder.getFolderName());
                }
                if(resultNames.size() > 1 && rootSearchResultsService.getParentService() instanceof WritableDatabaseService) {
                    WritableDatabaseService parent = (WritableDatabaseService)rootSearchResultsService.getParentService();
                    parent.removeChildFolder(rootSearchResultsService.getFolderName());
                }
            } catch (DatabaseServiceException e) {
                //ignore error removing folder
            }
        }
    }

    /**
     * Wraps a bare document in an annotated one and then follows the same path as the overload
     * below.
     */
    protected synchronized void _add(PluginDocument document, Map<String, Object> searchResult) {
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document);
        _add(doc, searchResult);
    }

    /**
     * The checks run in order: throw if there is no folder yet, drop the document if cancelled or
     * saving has stopped, and cancel if the folder has lost its parent. Classes whose name
     * contains "Test" are exempt from the parent check. The saved copy's URN, not the incoming
     * document's, is recorded for rollback on resume.
     */
    protected synchronized void _add(final AnnotatedPluginDocument doc, Map<String, Object> searchResult) {
        if (folderViewFolder == null) {
            throw new IllegalStateException("setPropertyFields or setFolderViewDocument must be called before adding documents");
        }
        if (canceled.get()) {
            return;
        }
        if (dontSaveResults.get()) {
            return;
        }
        if(folderViewFolder.getParentService() == null && !folderViewFolder.getClass().getName().contains("Test")) {
            cancelSearch();
            return;
        }
        doc.setSourceService(sourceService);
        try {
            // searchResult is passed along as the properties of the stored copy.
            AnnotatedPluginDocument savedDoc = folderViewFolder.addDocumentCopyWithProperties(doc, ProgressListener.EMPTY, searchResult);
            documentsDownloadedSinceLastResumePoint.add(savedDoc.getURN());
        } catch (DatabaseServiceException e) {
            //ignore errors if service removed
            if(folderViewFolder.getParentService() != null) {
                throw new CallbackException("Failed to save search result document", e);
            }
            else {
                cancelSearch();
            }
        }
    }

    /**
     * Builds a folder-view document from the given columns and name field, then creates the next
     * folder from it.
     */
    public synchronized void setPropertyFields(List<DocumentField> fields, DocumentField nameField) {
        DefaultFolderViewDocument folderViewDocument = new DefaultFolderViewDocument(fields, nameField);
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(folderViewDocument);
        setFolderViewDocument(doc);
    }

    /**
     * Uses up the next query name, and a non-empty name on doc overrides it. For example, with
     * names ["A","B"] the first call uses "A" and sets resultIndex to 1, the second uses "B", and
     * a third throws.
     */
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument doc) {
        if (resultIndex >= resultNames.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + resultNames.size());
        }
        updateStatus();//resumetodo: maybe move this?
        String folderName = resultNames.get(resultIndex);
        String docName = doc.getName();
        if (docName != null && docName.length() > 0) {
            folderName = docName;
        }
        // The name is checked against the root's existing sub-folders before the folder is
        // created.
        folderName = FileUtils.getLegalSubFolderName(folderName, rootSearchResultsService);
        try {
            folderViewFolder = rootSearchResultsService.createFolderViewFolder(folderName, doc);
            foldersCreatedSinceLastResumePoint.add(folderViewFolder);

        } catch (DatabaseServiceException e) {
            throw new CallbackException("failed to create results folder", e);
        }
        // Only a single query attaches its status to the folder. It is selected on the first call
        // only.
        if (resultNames.size() == 1 && ServiceUtilities.getService(folderViewFolder.getUniqueID()) != null) {
            PrivateApiUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
            if (resultIndex == 0) {
                PrivateApiUtilities.setSelectedService(folderViewFolder.getUniqueID());
            }
        }
        // Advanced only after the folder was created, so a failed creation leaves the same name
        // available for a retry.
        resultIndex++;
    }

    protected boolean _isCanceled() {
        return canceled.get();
    }

    /**
     * Byte counts and timings are ignored. Only the text is shown, with code 1.
     */
    protected void _setStatus(String status, long bytesProcessed, boolean indeterminantProgress, long nextBytesProcessed, long startTimeMs, long timeElapsedMS) {
        statusProvider.fireStatusChanged(1, status);
    }

    /**
     * Warnings are suppressed after cancellation, so the user does not get dialogs for a search
     * they stopped.
     */
    public void issueWarning(String alertMessage, String alertTitle) {
        if(isCanceled()) {
            return;
        } // don't display a warning if it's been canceled already
        Dialogs.showMessageDialog(alertMessage, alertTitle, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Returns false when there is no store, meaning the search cannot be resumed. The live status,
     * index and folder are copied into the snapshot and the since-last-resume lists are cleared
     * before saveSearch, because everything up to this point is now covered by the identifier.
     */
    public synchronized boolean setSearchResumptionIdentifier(String identifier) {
        if(this.searchesManager == null) {
            return false;
        }
        messageAtLastResumePoint = this.message;
        indeterminantAtLastResumePoint = this.indeterminant;
        progressAtLastResumePoint = this.progress;
        resultIndexAtLastResumePoint = this.resultIndex;
        folderViewFolderAtLastResumePoint = this.folderViewFolder;
        foldersCreatedSinceLastResumePoint.clear();
        this.searchResumptionIdentifier = identifier;

        documentsDownloadedSinceLastResumePoint.clear();
        searchesManager.saveSearch(this);
        return true;
    }

    /**
     * When progress is determinate the message gets a percentage prefix. For example, progress
     * 0.25 with message "Downloading" becomes 25 rounded to one decimal, then "% complete,
     * Downloading".
     */
    private void updateStatus() {
        String statusMessage;
        if(indeterminant) {
            statusMessage = this.message;
        } else {
            statusMessage = Utils.roundDouble(this.progress * 100, 1) + "% complete, " + this.message;
        }
        statusProvider.fireStatusChanged(1, statusMessage);
    }
    protected synchronized void _setProgress(double fractionComplete) {
        indeterminant = false;
        progress = fractionComplete;
        updateStatus();
    }

    /**
     * Keeps the last progress value. It reappears only after _setProgress switches back to
     * determinate mode.
     */
    protected synchronized void _setIndeterminateProgress() {
        indeterminant = true;
        updateStatus();
    }

    protected synchronized void _setMessage(String message) {
        this.message = message;
        updateStatus();
    }

    public void removeSearchCancelledListener(SimpleListener simpleListener) {
        cancelListeners.remove(simpleListener);
    }

    /**
     * Listeners fire at most once, from the first cancelSearch call.
     */
    public void addSearchCancelledListener(SimpleListener simpleListener) {
        cancelListeners.add(simpleListener);
    }

    synchronized void stopSavingResults() {
        dontSaveResults.set(true);
    }

    /**
     * getAndSet lets only the first of several concurrent callers fire the cancel listeners.
     */
    void cancelSearch() {
        if (canceled.getAndSet(true)) {
            return; //already been cancelled;
        }
        cancelListeners.fire();
    }

    /**
     * Restoring needs the store and a service lookup, so this constructor always throws.
     */
    public SequenceSearchRetrieveCallback(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("SequenceSearchRetrieveCallback should be deserialized using SequenceSearchRetrieveCallback(Element, SequenceSearchResumptionManager," +
                "                                          ServiceGetter)");
    }

    /**
     * Each restored value is written to both the live and the snapshot fields, so a toXML call
     * made before the next resume point writes the same state back. It throws if the source, the
     * root, or a named current folder cannot be found. The resultNames, folders, downloaded and
     * to-delete elements must be present.
     */
    public SequenceSearchRetrieveCallback(Element element, SearchResumeStore searchesManager, ServiceLookup serviceLookup) throws XMLSerializationException{
        this.searchesManager = searchesManager;
        this.indeterminant = Boolean.parseBoolean(element.getChildText(TAG_INDETERMINANT));
        indeterminantAtLastResumePoint = this.indeterminant;
        this.progress = Double.parseDouble(element.getChildText(TAG_PROGRESS));
        progressAtLastResumePoint = this.progress;
        this.message = element.getChildText(TAG_MESSAGE);
        messageAtLastResumePoint = this.message;
        this.resultIndex = Integer.parseInt(element.getChildText(TAG_RESULT_INDEX));
        resultIndexAtLastResumePoint = this.resultIndex;
        if(element.getChild(TAG_SEARCH_RESUMPTION_IDENTIFIER) != null) {
            searchResumptionIdentifier = element.getChildText(TAG_SEARCH_RESUMPTION_IDENTIFIER);
        }

        if(element.getChild(TAG_CURRENT_RESULTS_SERVICE_ID) != null) {
            String folderViewFolderId = element.getChildText(TAG_CURRENT_RESULTS_SERVICE_ID);
            GeneiousService service = serviceLookup.getServiceById(folderViewFolderId);
            this.folderViewFolder = (WritableDatabaseService)service;
            if(this.folderViewFolder == null) {
                throw new XMLSerializationException("The results folder " + folderViewFolderId + " could not be found");
            }
            folderViewFolderAtLastResumePoint = folderViewFolder;
        }

        String sourceOServiceId = element.getChildText(TAG_SOURCE_SERVICE_ID);
        this.sourceService = (DatabaseService)serviceLookup.getServiceById(sourceOServiceId);
        if(this.sourceService == null) {
            throw new XMLSerializationException("The sequence database " + sourceOServiceId + " could not be found");
        }
        String rootResultsServiceId = element.getChildText(TAG_ROOT_RESULTS_SERVICE_ID);
        this.rootSearchResultsService = (WritableDatabaseService)serviceLookup.getServiceById(rootResultsServiceId);
        if(this.rootSearchResultsService == null) {
            throw new XMLSerializationException("The results folder " + rootResultsServiceId + " could not be found");
        }
        resultNames = new ArrayList<String>();
        for(Object child : element.getChild(TAG_RESULT_NAMES).getChildren()) {
            if(child instanceof Element) {
                resultNames.add(((Element)child).getText());
            }
        }

        foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        // Folders that no longer exist or are not writable are skipped, because there is nothing
        // left to roll back.
        for(Object child : element.getChild(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME).getChildren()) {
            if(child instanceof Element) {
                GeneiousService service = serviceLookup.getServiceById(((Element)child).getText());
                if(service != null && service instanceof WritableDatabaseService) {
                    foldersCreatedSinceLastResumePoint.add((WritableDatabaseService)service);
                }
            }
        }

        documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        for(Object child : element.getChild(TAG_DOWNLOADED_DOCUMENTS).getChildren()) {
            if(child instanceof Element) {
                try {
                    documentsDownloadedSinceLastResumePoint.add(URN.fromXML((Element)child));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse downloaded document URN", e);
                }
            }
        }

        documentsToDeleteWhenComplete = new ArrayList<URN>();
        for(Object child : element.getChild(TAG_DOCUMENTS_TO_DELETE).getChildren()) {
            if(child instanceof Element) {
                try {
                    documentsToDeleteWhenComplete.add(URN.fromXML((Element)child));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse document to delete URN", e);
                }
            }
        }
        // The status provider is not persisted, so it is recreated here. The "Resuming Search..."
        // text is replaced at once by updateStatus with the restored message.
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
     * Writes the snapshot values rather than the live ones, and leaves out the current folder id
     * when there was none. The since-last-resume lists are written as they stand, so a state saved
     * between resume points still tells resumeSearch what to roll back.
     */
    public Element toXML() {
        Element rootElement = new Element("SequenceSearchRetrieveCallback");
        Utils.addTextElement(rootElement,TAG_ROOT_RESULTS_SERVICE_ID, rootSearchResultsService.getUniqueID());
        Utils.addTextElement(rootElement,TAG_SOURCE_SERVICE_ID, sourceService.getUniqueID());
        if(folderViewFolderAtLastResumePoint != null) {
            Utils.addTextElement(rootElement,TAG_CURRENT_RESULTS_SERVICE_ID, this.folderViewFolderAtLastResumePoint.getUniqueID());
        }
        Utils.addTextElement(rootElement,TAG_RESULT_INDEX, "" + resultIndexAtLastResumePoint);
        Utils.addTextElement(rootElement,TAG_MESSAGE, messageAtLastResumePoint);
        Utils.addTextElement(rootElement,TAG_PROGRESS, "" + progressAtLastResumePoint);
        Utils.addTextElement(rootElement,TAG_INDETERMINANT,  "" + indeterminantAtLastResumePoint);
        if(searchResumptionIdentifier != null) {
            Utils.addTextElement(rootElement, TAG_SEARCH_RESUMPTION_IDENTIFIER, searchResumptionIdentifier);
        }

        //add the names
        Element resultsNamesElement = new Element(TAG_RESULT_NAMES);
        for(String resultName : resultNames) {
            Utils.addTextElement(resultsNamesElement, "name", resultName);
        }
        rootElement.addContent(resultsNamesElement);

        //write the folders created since the last resume point
        Element createdFoldersElement = new Element(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME);
        for(WritableDatabaseService service : foldersCreatedSinceLastResumePoint) {
            Utils.addTextElement(createdFoldersElement,"folder", service.getUniqueID());
        }
        rootElement.addContent(createdFoldersElement);

        //write the downloaded urns for the current search
        Element downloadedDocsElement = new Element(TAG_DOWNLOADED_DOCUMENTS);
        for(URN downloadedDoc : documentsDownloadedSinceLastResumePoint) {
            downloadedDocsElement.addContent(downloadedDoc.toXML("urn"));
        }
        rootElement.addContent(downloadedDocsElement);

        Element docsToDeleteElement = new Element(TAG_DOCUMENTS_TO_DELETE);
        for(URN docToDelete : documentsToDeleteWhenComplete) {
            docsToDeleteElement.addContent(docToDelete.toXML("urn"));
        }
        rootElement.addContent(docsToDeleteElement);

        return rootElement;
    }

    /**
     * Deserialization has to go through the constructor that takes a store and a lookup.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use SequenceSearchRetreiveCallback(org.jdom.Element) instead");
    }


    /**
     * Rollback happens only when a current folder was restored. Documents saved after the snapshot
     * are removed from that folder, and folders created after it are removed from the root, with
     * errors printed and skipped. The resume then runs synchronously with this callback. A
     * cancellation ends it without a dialog and any other failure shows one, and searchFinished
     * runs in both cases.
     */
    public void resumeSearch() {
        if(folderViewFolder != null) {
            // Classes whose name contains "Test" are skipped here, as in _add.
            if (resultNames.size() == 1 && !folderViewFolder.getClass().getName().contains("Test")) {
                PrivateApiUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
            }
            for (URN urn : documentsDownloadedSinceLastResumePoint) {
                try {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                    if (doc != null) {
                        folderViewFolder.removeDocument(doc, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();    
                }
                
            }
            for(WritableDatabaseService folder : foldersCreatedSinceLastResumePoint) {
                try
                {
                    rootSearchResultsService.removeChildFolder(folder.getFolderName());
                } catch(DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            foldersCreatedSinceLastResumePoint.clear();
        }
        if(resultNames.size() > 1) {
            PrivateApiUtilities.setServiceStatusProvider(rootSearchResultsService.getUniqueID(), statusProvider);
        }
        boolean completedSuccessfully = true;
        try {
            sourceService.resumeSearch(searchResumptionIdentifier, this);
        } catch(DatabaseServiceException e) {
            if(!(e instanceof DocumentRetrievalCanceledException)) {
                Dialogs.showMessageDialog(e.getMessage(), "Search Failed", null, Dialogs.DialogIcon.INFORMATION);
            }
            completedSuccessfully = false;
        }
        searchFinished(completedSuccessfully);
    }

    /**
     * Needs at least one query name. With several queries the root's name is used instead of any
     * single query.
     */
    public String getName() {
        if(resultNames.size() > 1) {
            return rootSearchResultsService.getName();
        }
        return resultNames.get(0);
    }

    /**
     * Only the URNs are kept. searchFinished looks the documents up again and removes them from
     * the root results service.
     */
    public void setDocumentToDeleteWhenSearchComplete(List<AnnotatedPluginDocument> docs) {
        for(AnnotatedPluginDocument doc : docs) {
            documentsToDeleteWhenComplete.add(doc.getURN());
        }
    }

    /**
     * Unchecked, so it can leave _add and setFolderViewDocument, whose signatures declare no
     * exceptions. The message becomes "message. cause message", so cause must not be null.
     */
    static final class CallbackException extends RuntimeException {
        public CallbackException(String message, Throwable cause) {
            super(message + ". " + cause.getMessage(), cause);
        }
    }
}
