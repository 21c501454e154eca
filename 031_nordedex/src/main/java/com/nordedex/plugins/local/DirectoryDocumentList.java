/*
 * Fills a live, in-memory document list from a directory repository, either by listing its
 * documents (browse) or by running its search provider. A search whose search type is a similarity
 * search is rewritten into a document-class query for the matching sequence type, and the results
 * are then filtered by a similarity run that attaches an E value to each kept document. Documents
 * reach the list in timed batches through addDocumentBatched, and any remainder is flushed when
 * the loop ends. A repository listener keeps the list in step with later changes. Completion
 * listeners fire once population ends, and documents can be moved to another directory repository
 * while being dropped from this list.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListBlast;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.SearchQuery.SimilarityQuery;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryDocumentListener;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.TransferableDocumentList;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.iseek.gui.TaskStatusProvider;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Document List of documents in a directory.
 */
public class DirectoryDocumentList extends LiveMemoryDocumentList implements LiveDocumentList, TransferableDocumentList {

    /**
     * Gives each instance the id that finalize logs.
     */
    private static int instanceCounter = 0;
    public DirectoryRepository repository;
    /**
     * Moves from UNPOPULATED to POPULATING, then to POPULATED or INTERRUPTED when a populate run
     * ends.
     */
    private LiveDocumentList.Status status = LiveDocumentList.Status.UNPOPULATED;
    /**
     * Set by interrupt and by the repository listener when all documents are removed; population
     * loops check it after each document, and populateList resets it.
     */
    private boolean interrupted = false;
    private String additionalStatusMessage = "";
    /**
     * Key under which a similarity run stores each kept document's E value in that document's
     * property map.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    /**
     * Guards the status change together with the copy of completionListeners, so a listener added
     * concurrently is either in the copy or sees POPULATED and fires at once.
     */
    private final Object statusLock = new Object();
    private int instanceId = instanceCounter++;
    private Query query;
    /**
     * URNs given at construction; search results with one of these URNs are skipped.
     */
    private List documentUrns;
    private boolean includeFolderPaths;
    /**
     * Stays -1 until population or a removal sets it.
     */
    private int predictedSize = -1;
    /**
     * Non-null only after convertToSimilarityQuery finds a non-text search type; it switches
     * batching off and turns on E value filtering.
     */
    private SimilarityQuery similarityQuery = null;
    /**
     * Parallel to pendingProperties: the map at index i belongs to the document at index i.
     */
    public ArrayList pendingDocuments = new ArrayList();
    public ArrayList pendingProperties = new ArrayList();
    public long batchIntervalMillis = 500;
    /**
     * First batch timing: nextBatchTime becomes now - 500 + 200 = now - 300, so the first batch is
     * added once more than 200 ms have passed since the first document, and later batches every
     * 500 ms.
     */
    public long initialBatchOffsetMillis = 200;
    public long nextBatchTime = 0;
    /**
     * True from the start of a similarity run until its onFinished callback has added the
     * surviving documents.
     */
    private boolean similarityRunning = false;
    private boolean populateStarted = false;
    private boolean populateFinished = false;
    private final Object populateLock = new Object();
    public SimpleListenerManager completionListeners = new SimpleListenerManager();



    /**
     * Takes a fixed-size list view of localUrns; these documents are not added again by a search.
     */
    public DirectoryDocumentList(DirectoryRepository repository, Query query, URN[] localUrns, boolean includeFolderPaths) {
        super();
        this.repository = repository;
        this.query = query;
        documentUrns = Arrays.asList(localUrns);
        this.includeFolderPaths = includeFolderPaths;
    }



    /**
     * Logs the instance id when the object is finalized.
     */
    public void finalize() throws Throwable {
        super.finalize();
        Logs.logFine("deleting DocumentList " + instanceId);
    }


    public Status getStatus() {
        return status;
    }


    /**
     * Deletes documents from the repository as well as from the list. predictedSize drops by the
     * full size of c, even for elements that were not in the list.
     */
    public boolean removeAll(Collection c) {

        synchronized (this) {
            predictedSize -= c.size();
        }
        // remove from this list
        boolean modified = super.removeAll(c);

        // remove from repository
        for (Iterator iterator = c.iterator(); iterator.hasNext();) {
            // Each element must be an AnnotatedDocument, or this cast throws.
            AnnotatedDocument annotatedDocument = (AnnotatedDocument) iterator.next();

            try {
                // A failed removal is reported and the loop goes on with the next document.
                repository.removeDocument(annotatedDocument);
            }
            catch (RepositoryException e) {
                ErrorUtilities.reportError("Failed to remove document(s)", e);
            }

        }
        return modified;
    }


    /**
     * For a non-text search type, keeps the search text as a similarity query and replaces query
     * with a search for every document of the matching sequence type. The similarity step later
     * picks from those the documents that match. Only includeSubfolders is kept from the extended
     * options.
     */
    private void convertToSimilarityQuery() {
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {

            // Any search type other than the nucleotide similarity search is treated as protein.
            Alphabet alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? Alphabet.NUCLEOTIDE : Alphabet.PROTEIN;

            similarityQuery = SearchQuery.Utils.createSimilarityQuery(
                    alphabet,
                    ((BasicSearchQuery)query).getSearchText(),
                    new HashMap()
            );


            Map extendedOptions = new HashMap();
            extendedOptions.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));

            String sequenceType = alphabet == Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";

            Field field = new Field("", "", "documentclass", String.class);
            field.setEnumeratedType(true, new String[]{"enum"});
            query = SearchQuery.Utils.createQuery(field, Condition.EQUAL, new Object[] {sequenceType}, extendedOptions);
        }
    }


    private void populateFromSearch() throws DocumentRetrieverException {

        // Must run first, so that query is the rewritten one when the search provider sees it.
        convertToSimilarityQuery();
        LocalRepository.setBusy(true);
        status = LiveDocumentList.Status.POPULATING;

        // add listener before query
        repository.addDocumentListener(repositoryListener, true);

        // Results carry a folder path and a URN.
        List localDocuments = repository.getSearchProvider().search(repository, query);

        additionalStatusMessage = repository.getSearchProvider().getSearchSummary();

        String nameAndPath = repository.getNameAndPath();

        // work out how many documents will be in the list
        int importantDocuments = 0;
        // Counts results that lie in this folder or one below it, ignoring the includeFolderPaths
        // and known-URN filters that the loop below applies.
        for (Iterator iterator = localDocuments.iterator(); iterator.hasNext();) {
            SearchResult searchResult = (SearchResult) iterator.next();

            DirectoryRepository importantRepo = findRepositoryForPath(searchResult.path, nameAndPath);

            // if repo is null the document is not related to this list
            if(importantRepo != null) {
                importantDocuments++;
            }
        }

        if(similarityQuery != null) {
            // For similarity searches the count is taken before filtering, because the final size
            // is known only after the similarity run.
            predictedSize = importantDocuments;
        }

        int count = 0;
        for (Iterator iterator = localDocuments.iterator(); iterator.hasNext();) {
            SearchResult searchResult = (SearchResult) iterator.next();
            URN urn = repository.getUrn(searchResult.urn);
            if(documentUrns.contains(urn)) {
                // guard against adding the document again
                continue;
            }

            DirectoryRepository importantRepo = findRepositoryForPath(searchResult.path, nameAndPath);

            // if repo is null the document is not related to this list
            if(importantRepo == null) {
                continue;
            }


            // Without folder paths, only documents directly in this folder are listed.
            if(!includeFolderPaths && importantRepo != repository) {
                continue;
            }

            AnnotatedDocument ad = null;
            try {
                ad = importantRepo.getDocument(searchResult.urn);
            }
            catch (RepositoryException e) {
                // Documents that cannot be loaded are skipped without a report.
                continue;
            }
            if (ad == null) {
                continue;
            }

            Map properties = new HashMap();
            if(includeFolderPaths) {
                String documentPath = searchResult.path;
                // Makes the path relative to this folder: with nameAndPath "Local/Proj" and a path
                // of "Local/Proj/Sub", chop moves from 10 to 11 past the slash and the stored path
                // is "Sub". A document in this folder itself gets "".
                if(documentPath.startsWith(nameAndPath)) {
                    // chop off common path
                    int chop = nameAndPath.length();
                    if(chop < documentPath.length() && documentPath.charAt(chop) == '/') {
                        // chop leading slash
                        chop++;
                    }
                    documentPath = documentPath.substring(chop);
                }
                properties.put(DirectoryRepository.pathField.getCode(), documentPath);
            }

            addDocumentBatched(ad, properties);

            // Checked after the document is added, so an interrupt stops the loop without adding
            // another document.
            if (interrupted) {
                break;
            }
            count++;
        }
        if(similarityQuery == null) {
            // For text searches the size is the number of documents passed to the batcher.
            predictedSize = count;
        }

        // make sure there are no hanging documents
        flushPendingDocuments();

        // Blocks until the similarity callback has added its documents, so the status change and
        // the listener calls come after every result is in the list.
        waitWhileSimilarityRunning();

        SimpleListenerManager listenersCopy;
        synchronized (statusLock) {
            listenersCopy = new SimpleListenerManager(completionListeners);
            status = interrupted ? Status.INTERRUPTED : Status.POPULATED;
        }
        // Fired outside the lock, so listener code runs without holding statusLock.
        listenersCopy.fire();

        LocalRepository.setBusy(false);
    }


    public boolean canTransferTo(WritableDatabaseService destinationService) {
        return true;
    }


    /**
     * The destination must be a LocalDatabaseService; a RepositoryException is rethrown as a
     * DocumentRetrieverException.
     */
    public void transferDocuments(DocumentList documents, WritableDatabaseService destinationService, ProgressListener progress) throws DocumentRetrieverException {
        LocalDatabaseService destinationLocalService = (LocalDatabaseService) destinationService;
        try {
            moveDocumentsToRepository(documents, destinationLocalService.getRepository(), progress);
        }
        catch (RepositoryException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }
    }


    /**
     * Moves each document from the folder that holds it to targetRepository, which must be a
     * DirectoryRepository. Moved documents that no longer belong in this list are dropped from it
     * without being deleted.
     */
    public void moveDocumentsToRepository(DocumentList documents, Repository targetRepository, ProgressListener progress) throws RepositoryException {
        DirectoryRepository destinationRepository = (DirectoryRepository) targetRepository;

        LocalRepository.setBusy(true);

        DocumentList movedDocs = new MemoryDocumentList();
        try {
            int numDocuments = documents.size();
            int currentDoc = 0;
            for (Object document : documents) {
                // With 3 documents, the second pass reports 1/3 and "moving document 2 of 3".
                double ratio = (double) currentDoc / numDocuments;
                // A true result from either progress call stops the loop. Documents already moved
                // stay moved and are still removed from the list below.
                if (progress.setProgress(ratio) ||
                        progress.setMessage("moving document " + (currentDoc + 1) + " of " + numDocuments)) {
                    break;
                }
                currentDoc++;
                AnnotatedDocument documentFromRep = (AnnotatedDocument) document;
                URN documentUrn = documentFromRep.getURN();
                DirectoryRepository sourceRepository = (DirectoryRepository) repository.getDocumentLocation(documentUrn);
                // Documents whose location is unknown or that are already in the destination are
                // logged and left alone.
                if (sourceRepository == null || destinationRepository == sourceRepository) {
                    Logs.logMessage("not moving repository =" + sourceRepository + ",destination =" + destinationRepository);
                    continue;
                }
                sourceRepository.moveDocument(documentFromRep, destinationRepository);

                // A document moved into this list's own folder stays in the list.
                if (destinationRepository == repository) {
                    continue;
                }
                if (!movedDocs.addDocument(documentFromRep)) {
                    throw new RepositoryException("failed to add document to destination list");
                }
            }
            // remove from list without removing from disk
            synchronized (this) {
                predictedSize -= movedDocs.size();
            }
            // The superclass removeAll is used so the moved documents are not deleted from the
            // destination.
            super.removeAll(movedDocs);
        }
        finally {
            LocalRepository.setBusy(false);
        }
    }


    /**
     * Maps a folder path to this repository or one of its children. With listRepositoryNameAndPath
     * "Local/Proj", the path "Local/Proj/Sub/Deep" becomes "Sub/Deep" and is looked up as a child,
     * "Local/Proj" gives this repository, and a path outside the prefix gives null.
     */
    private DirectoryRepository findRepositoryForPath(String documentFullPath, String listRepositoryNameAndPath) {
        if(!documentFullPath.startsWith(listRepositoryNameAndPath)) {
            return null;
        }

        // get path of repository
        String repositoryPath = documentFullPath.substring(listRepositoryNameAndPath.length());

        if(repositoryPath.length() > 0 && repositoryPath.charAt(0) == '/') {
            repositoryPath = repositoryPath.substring(1);
        }

        if(repositoryPath.length() == 0) {
            return repository;
        }

        try {
            Repository child = repository.getChildRepository(repositoryPath);
            return (DirectoryRepository) child;
        }
        catch (RepositoryException e) {
            // A failed child lookup counts as not belonging to this list.
            return null;
        }
    }


    /**
     * Polls every 100 ms until the similarity callback clears the flag.
     */
    private void waitWhileSimilarityRunning() {
        while(similarityRunning) {
            Utils.sleep(100);
        }
    }


    /**
     * Adds copies of the given documents and properties to this list, first running
     * the similarity search on them when this list is for a similarity query.
     *
     * @param pendingDocuments
     * @param pendingProperties
     */
    private void addPendingDocuments(ArrayList pendingDocuments, ArrayList pendingProperties) {
        // Copies are needed because callers clear the pending lists right after this call, while
        // the similarity callback reads these lists later.
        ArrayList documents = new ArrayList(pendingDocuments);
        ArrayList properties = new ArrayList(pendingProperties);

        DocumentList documentList = new MemoryDocumentList(documents);

        // The similarity run writes an E value under eValueName for each document it matches.
        // onFinished keeps only documents that have one and adds the value to their property map
        // before adding them.
        if(similarityQuery != null) {
            DocumentListBlast blast = new DocumentListBlast();
            final String eValueName = "eValue";

            TaskStatusProvider statusProvider = new TaskStatusProvider(new StatusProvider.Helper()) {
                public void onFinished(boolean userClicked) {
                    ArrayList finalDocuments = new ArrayList();
                    ArrayList finalProperties = new ArrayList();

                    for (int i = 0; i < documents.size(); i++) {
                        AnnotatedDocument document = (AnnotatedDocument) documents.get(i);
                        EValue documentEValue = (EValue) documentList.getProperty(document, eValueName);
                        if(documentEValue != null) {
                            Map property = (Map) properties.get(i);
                            property.put(eValueField.getCode(), documentEValue);
                            finalDocuments.add(document);
                            finalProperties.add(property);
                        }
                    }

                    addDocumentsWithProperties(finalDocuments, finalProperties);
                    similarityRunning = false;
                }
            };
            statusProvider.showBusy();
            statusProvider.showStatus("Calculating similarity ...");
            // Set before the query starts, so waitWhileSimilarityRunning cannot miss a run that
            // finishes quickly.
            similarityRunning = true;
            blast.query(similarityQuery, documentList, eValueName, statusProvider);

        }
        else {
            addDocumentsWithProperties(documents, properties);
        }
    }


    /**
     * Passes straight to the superclass implementation.
     */
    public void addDocumentsWithProperties(List documents, List properties) {
        super.addDocumentsWithProperties(documents, properties);
    }

    /**
     * Synchronized so the pending lists and batch timing are changed by one thread at a time.
     * Documents given after an interrupt are dropped.
     */
    private synchronized void addDocumentBatched(AnnotatedDocument ad, Map valueMap) {
        if(interrupted) {
            return;
        }
        // check batch
        if(nextBatchTime == 0) {
            nextBatchTime = System.currentTimeMillis() - batchIntervalMillis + initialBatchOffsetMillis;
        }

        pendingDocuments.add(ad);
        pendingProperties.add(valueMap);

        // During a similarity search every result stays pending until flushPendingDocuments, so
        // the similarity run sees them all at once.
        if(similarityQuery != null) {
            // do not batch when doing similarity searches
            return;
        }

        if(System.currentTimeMillis() > nextBatchTime + batchIntervalMillis) {

            addPendingDocuments(pendingDocuments, pendingProperties);
            pendingDocuments.clear();
            pendingProperties.clear();

            // The next interval counts from the end of this batch.
            nextBatchTime = System.currentTimeMillis();
        }
    }


    private void flushPendingDocuments() {
        // After an interrupt, pending documents are dropped rather than added.
        if(interrupted) {
            return;
        }

        addPendingDocuments(pendingDocuments, pendingProperties);
        pendingDocuments.clear();
        pendingProperties.clear();
    }


    /**
     * Wakes any populateList caller waiting for this run to end.
     */
    private void notifyPopulateComplete() {
        synchronized(populateLock) {
            populateFinished = true;
            populateLock.notifyAll();
        }
    }


    /**
     * Fills the list once. A second call while a run is in progress waits for it, and a call after
     * a finished run returns at once. A call after an interrupt starts again.
     */
    public void populateList() throws DocumentRetrieverException {

        // allow only one call to this method.  use thread safe locks to lock all other calls until this method completes
        synchronized(populateLock) {
            if(populateStarted && !interrupted) {
                if(!populateFinished) {
                    Logs.logMessage("*********** list already started populating, but not complete yet");
                    // we should wait to be safe
                    try {
                        populateLock.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logs.logMessage("*********** finished waiting");
                }
                return;
            }
        }


        populateStarted = true;
        additionalStatusMessage = "";
        interrupted = false;
        status = LiveDocumentList.Status.POPULATING;

        // A search with empty text on a BasicSearchQuery is listed like a browse.
        if (!query.isBrowse() && (!(query instanceof BasicSearchQuery) || ((BasicSearchQuery) query).getSearchText().length() != 0)) {
            populateFromSearch();
            notifyPopulateComplete();
            return;
        }

        LocalRepository.setBusy(true);

        Exception loadingError = null;

        long startMillis = System.currentTimeMillis();

        Logs.logFine("populating list");

        int count = 0;
        int errorCount = 0;
        // Returns the ids of the documents to list, and the list's repository listener is passed
        // in with them.
        String[] documents = repository.listDocuments(repositoryListener, true, includeFolderPaths, null);
        synchronized (this) {
            // Holds the count of ids, including any that later fail to load.
            predictedSize = documents.length;
        }

        String nameAndPath = repository.getNameAndPath();

        for(String documentId : documents) {
            try {
                AnnotatedDocument document = repository.getDocument(documentId);
                Map properties = null;
                if(includeFolderPaths) {
                    properties = new HashMap();
                    // For browse lists the path is taken from the repository that holds the
                    // document. It is made relative to this folder as in populateFromSearch.
                    String documentPath = repository.getDocumentLocation(document.getURN()).getNameAndPath();
                    if(documentPath.startsWith(nameAndPath)) {
                        // chop off common path
                        int chop = nameAndPath.length();
                        if(chop < documentPath.length() && documentPath.charAt(chop) == '/') {
                            // chop leading slash
                            chop++;
                        }
                        documentPath = documentPath.substring(chop);
                    }
                    properties.put(DirectoryRepository.pathField.getCode(), documentPath);
                }

                // Null documents are neither added nor counted.
                if(document != null) {
                    addDocumentBatched(document, properties);
                    count++;
                }
            }
            catch (RepositoryException e) {
                // collect errors to report when list is finished loading
                e.printStackTrace();
                // Only the last exception is kept, but every failure is counted for the report.
                loadingError = e;
                errorCount++;
            }
            if (interrupted) {
                break;
            }

        }

        // flush any pending documents
        flushPendingDocuments();

        long time = System.currentTimeMillis() - startMillis;
        // Only loads longer than one second are logged.
        if(time > 1000) {
            Logs.logFine("took " + time + " milliseconds to load " + count + " documents");
        }

        SimpleListenerManager listenersCopy;
        synchronized (statusLock) {
            listenersCopy = new SimpleListenerManager(completionListeners);
            status = interrupted ? Status.INTERRUPTED : Status.POPULATED;
        }
        listenersCopy.fire();

        // report load errors instead of throwing them
        if (loadingError != null) {
            ErrorUtilities.reportError("Failed to load " + errorCount + " documents in folder ",
                    loadingError);
        }
        LocalRepository.setBusy(false);
        notifyPopulateComplete();
    }


    /**
     * Stops the population loop after its current document. The list ends INTERRUPTED, and the
     * next populateList call repopulates it.
     */
    public void interrupt() {
        Logs.logMessage("interrupts called");
        interrupted = true; 
    }


    public long getPredictedPopulatedSize() {
        return predictedSize;
    }


    /**
     * No time estimate is given.
     */
    public long getPredictedTimeToPopulate() {
        return -1;
    }


    /**
     * A listener added after the list is POPULATED fires at once on the caller's thread and stays
     * registered. After an interrupt it does not fire at once.
     */
    public void addCompletionListener(SimpleListener listener) {
        boolean fireNow;
        synchronized (statusLock) {
            fireNow = status == Status.POPULATED;
            completionListeners.add(listener);
        }
        if (fireNow) {
            listener.objectChanged();
        }
    }


    public void removeCompletionListener(SimpleListener listener) {
        completionListeners.remove(listener);
    }


    /**
     * Holds the search provider's summary after a search, and is empty for a browse.
     */
    public String getAdditionalStatusMessage() {
        return additionalStatusMessage;
    }


    /**
     * Keeps the list in step with the repository after population. Added documents are taken only
     * by browse lists, since a search list's contents come from its query. Removals apply to both.
     */
    private RepositoryDocumentListener repositoryListener = new RepositoryDocumentListener() {

        public void documentAdded(AnnotatedDocument document) {
            if(isSearch()) {
                return;
            }
            addDocumentWithProperties(document, null);
        }

        public void documentChanged(AnnotatedDocument document) {
        }

        public void documentRemoved(AnnotatedDocument document) {
            remove(document);
        }

        // Stops any running population and clears the list through the superclass removeAll, so
        // nothing is deleted from the repository. The contents are copied first so the list is not
        // changed while it is being read.
        public void allDocumentsRemoved() {
            interrupted = true;
            predictedSize = 0;
            // clear this list without removing the documents from the repository
            DirectoryDocumentList.super.removeAll(new ArrayList(DirectoryDocumentList.this));
        }
    };

    /**
     * True for every non-browse query, including empty-text searches that populateList lists like
     * a browse.
     */
    public boolean isSearch() {
        return !query.isBrowse();
    }
}
