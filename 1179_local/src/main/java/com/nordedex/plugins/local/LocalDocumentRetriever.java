/*
 * Runs one search or browse of a local folder, feeds the matching documents to a RetrieveCallback,
 * and can then keep forwarding live folder changes. retrieve either loads every document id
 * (browse) or walks the folder's search index, and both paths pass each document through
 * addResult, which adds folder paths and folder-view properties before handing it to the callback.
 * For similarity searches, documents are first collected, then scored with a BLAST-style word
 * search and added with an E value. The anonymous DocumentObserver shares acceptingChanges,
 * collectionStarted and pendingDocuments with retrieve, so removals seen during the search are
 * replayed only if the callback keeps accepting changes.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.documents.DocumentTextExtractor;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ValueProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import org.virion.jam.util.SimpleListener;

import unnamed.BlastSearcher;
import com.nordedex.plugins.local.Log;
import unnamed.WordLookup;

/**
 * Each instance is single-use: retrieve throws on a second call, and query may be replaced by
 * applySearchType during that call.
 */
class LocalDocumentRetriever {
    /**
     * Result column filled only by scoreByBlast, holding each hit's E value.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    /**
     * Result column filled from each index hit's score as a percentage; reverse sorting is
     * switched on in the static block below.
     */
    public static DocumentField scoreField = DocumentField.createCustomField("Score", "The score for the search", "searchResultScore", Percentage.class);

    static {
        scoreField.setReverseSort(true);
    }

    private LocalFolder sourceFolder;
    /**
     * May be swapped by applySearchType for a document-type query, so code that runs after that
     * step sees the replacement.
     */
    Query query;
    RetrieveCallback callback;
    private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    /**
     * True once applySearchType has chosen a similarity search; results are then collected and
     * scored instead of added directly, and attached-document events are ignored.
     */
    boolean blastSearch = false;
    /**
     * Consulted only on the index-search path; the browse path does not check it.
     */
    private Set<URN> excludedUrns = new HashSet<URN>();
    /**
     * Set from LocalFolder.includeSubfolders(query); when false, isExcluded rejects every folder
     * other than sourceFolder.
     */
    private boolean flatSearch;
    private boolean retrieved = false;

    /**
     * URN of the folder-view document given to the constructor, or null; addResult drops documents
     * in sourceFolder whose current folder view has a different URN.
     */
    private final URN rootUrn;
    /**
     * Flipped once by retrieve after the search, after which the observer stops queuing removals;
     * it is also the lock guarding pendingDocuments.
     */
    final AtomicBoolean collectionStarted = new AtomicBoolean(false);
    final List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Set in retrieve; for browse queries the observer forwards attached documents without query
     * or exclusion checks.
     */
    boolean browseQuery;
    /**
     * When the source folder matches the query, addResult stores each document's folder path,
     * relative to sourceFolder, under LocalFolder.FOLDER_FIELD.
     */
    private boolean showPaths;
    /**
     * True only while the callback still takes changes after retrieve; also the lock that orders
     * this decision against observer events and the change listener.
     */
    final AtomicBoolean acceptingChanges = new AtomicBoolean(false);

    /**
     * Turns a similarity search into a plain document-type query. Any searchType other than null
     * or Text Search counts: Nucleotide Similarity Search picks the nucleotide alphabet and every
     * other value the protein one. The typed text is kept in searchText as the BLAST query
     * sequence, and the new query fetches all sequences of that alphabet, carrying over only the
     * includeSubfolders option.
     */
    private void applySearchType() {
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery) query).getSearchText();
            final Map<String, Object> args = new HashMap<String, Object>();
            args.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
            String documentType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
            query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{documentType}, args);
            blastSearch = true;
        }
    }

    /**
     * The DocumentObserver this LocalDocumentRetriever is registered with for receiving updates about the source folder's documents
     */
    private DocumentObserver listener = new DocumentObserver() {

        // Set once the folder view document changes and never reset, which stops this observer
        // forwarding further attachments and removals.
        private volatile boolean folderViewChanged = false;

        // Lets addResult re-read the flag while it runs, so folder-view properties are not merged
        // after a change.
        private ValueProvider<Boolean> cancelCheck = new ValueProvider<Boolean>() {
            @Override
            public Boolean getValue() {
                return folderViewChanged;
            }
        };

        @Override
        public void onDocumentAttached(AnnotatedPluginDocument document, LocalFolder database) {
            if (blastSearch) {
                return;
            }
            if (folderViewChanged) {
                return;
            }
            if (!acceptingChanges.get()) {
                return;
            }
            if (!browseQuery) {
                if (isExcluded(database)) {
                    return;
                }
                if (!isDocumentTypeQuery(query) || !matchesQuery(document, query)) {
                    return;
                }
            }
            try {
                addResult(document, null, null, cancelCheck);
            } catch(IllegalArgumentException e) {
                FolderViewDocument folderViewDocument = database.getFolderViewDocumentContents();
                String folderViewName = folderViewDocument != null ? folderViewDocument.getName() : null;
                List<? extends DocumentField> folderViewProperties = null;
                if(folderViewDocument != null) {
                    FolderView folderView = folderViewDocument.getFolderView();
                    if(folderView != null) {
                        folderViewProperties = folderView.getPropertyFields();
                    }
                }
                throw new RuntimeException("Failed to add document. hasFolderViewChanged=" + folderViewChanged + " and db="+database.getPath() +
                        " hasFolderView=" + (folderViewDocument != null) + " folderViewName=" + folderViewName + " folderViewProperties=" + folderViewProperties, e);
            }
        }

        @Override
        public void onDocumentRemoved(AnnotatedPluginDocument document) {
            if (folderViewChanged) {
                return;
            }
            synchronized (acceptingChanges) {
                if (acceptingChanges.get()) {
                    callback.remove(document);
                } else {
                    synchronized (collectionStarted) {
                        if (!collectionStarted.get()) {
                            pendingDocuments.add(document);
                        }
                    }
                }
            }
        }

        @Override
        public void onDocumentUpdated(AnnotatedPluginDocument document) {
        }

        @Override
        public void clear() {

        }

        /**
         * Called when the folder view document has been changed, and so the changes that have been made should no longer be forwarded to the browser.
         *
         * @param selectedDocument The document that was just selected.
         */
        @Override
        public void onDocumentSelected(final AnnotatedPluginDocument selectedDocument) {
            folderViewChanged = true;
        }
    };

    /**
     * Captures the folder-view URN as rootUrn, copies excludedUrns into a set, and decides
     * flatSearch and showPaths from the query as passed in, before applySearchType can replace it.
     * When LocalDatabaseService.slowRetrieval is set, construction first pauses three seconds.
     */
    public LocalDocumentRetriever(LocalFolder sourceFolder, Query query,
                                  RetrieveCallback callback, URN[] excludedUrns,
                                  WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster,
                                  FolderViewDocument folderViewDocument) {
        AnnotatedPluginDocument folderViewAnnotated = folderViewDocument != null ? DocumentUtilities.getAnnotatedPluginDocumentThatContains(folderViewDocument) : null;
        this.rootUrn = folderViewAnnotated != null ? new URN(folderViewAnnotated.getURN()) : null;
        if(LocalDatabaseService.slowRetrieval) {
            ThreadUtilities.sleep(3000);            
        }
        this.sourceFolder = sourceFolder;
        this.query = query;
        this.callback = callback;
        this.propertiesAdjuster = propertiesAdjuster;
        for (URN excluded : excludedUrns) {
            this.excludedUrns.add(excluded);
        }
        this.flatSearch = LocalFolder.includeSubfolders(query);
        this.showPaths = sourceFolder.matches(query);
    }

    /**
     * True only for an AdvancedSearchQueryTerm on the document-type field with the EQUAL
     * condition; any other query returns false.
     */
    private boolean isDocumentTypeQuery(Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm) query;
            DocumentField field = advancedQuery.getField();
            return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode()) && advancedQuery.getCondition().equals(Condition.EQUAL);
        }
        return false;
    }

    /**
     * A text-based check used for live additions: the document matches if its extracted text
     * contains any of the term's values rendered by LuceneQueryBuilder.valueToQueryString. Queries
     * that are not an AdvancedSearchQueryTerm never match.
     */
    private boolean matchesQuery(AnnotatedPluginDocument document, Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm) query;
            String documentString = DocumentTextExtractor.extractText(document);
            DocumentField field = advancedQuery.getField();
            Object[] values = advancedQuery.getValues();
            for (Object value : values) {
                String expectedString = LuceneQueryBuilder.valueToQueryString(value, field);
                if (documentString.contains(expectedString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: with flatSearch false, a document in a subfolder of sourceFolder is excluded; with
     * flatSearch true it is kept unless sourceFolder.isEmpty() and that subfolder is in the trash.
     */
    private boolean isExcluded(LocalFolder folderTreeNode) {
        if (!flatSearch && (folderTreeNode != sourceFolder)) {
            return true;
        }
        if (sourceFolder.isEmpty() && folderTreeNode.isInTrash()) {
            return true;
        }
        return false;
    }

    /**
     * This method will block until the search completes (or is cancelled).
     *
     * @throws DatabaseServiceException thrown if there is a problem retrieving the required documents.
     */
    public void retrieve() throws DatabaseServiceException {
        // A second call fails because the listener registration and pending-removal state serve a
        // single run.
        if(retrieved) {
            throw new RuntimeException("already retrieved");
        }
        retrieved = true;

        boolean cancelled = false;
        // Must run before isBrowseQuery, since it may replace query with the document-type query
        // the rest of retrieve uses.
        applySearchType();

        // Non-null only for similarity searches; addResult then collects documents here instead of
        // passing them to the callback.
        List<AnnotatedPluginDocument> matchingDocuments = blastSearch ? new ArrayList<AnnotatedPluginDocument>() : null;
        String sourcePath = sourceFolder.getPath();
        // Load failures on the browse path are counted and the last one kept, then reported once
        // at the end instead of aborting.
        RepositoryException lastRepE = null;
        int repEx = 0;
        browseQuery = isBrowseQuery(query);
        if(blastSearch) {
            callback.setMessage("Searching database for sequences to BLAST ...");
        }
        if (browseQuery) {
            // Load all file by brute force
            String[] allDocumentIds = sourceFolder.listDocumentIds(listener, false, flatSearch, false);

            callback.setStatus("", allDocumentIds.length, false, 0, 0, 0);
            int loaded = 0;
            for (String documentId : allDocumentIds) {
                // setProgress returns true when the user cancels. loaded is post-incremented, so
                // for 4 ids progress runs 0, 0.25, 0.5, 0.75 while the message shows Loaded 1 of 4
                // through Loaded 4 of 4.
                if (callback.setProgress((double)loaded++/allDocumentIds.length)) {
                    cancelled = true;
                    break;
                }
                callback.setMessage("Loaded " + loaded + " of " + allDocumentIds.length + " documents");
                // A folder-level cancel only ends the loop; it does not set cancelled, so no
                // cancellation exception follows.
                if (sourceFolder.isCancelled()) {
                    break;
                }

                AnnotatedPluginDocument loadedDocument;
                try {
                    loadedDocument = sourceFolder.loadDocument(documentId);
                } catch (RepositoryException e) {
                    e.printStackTrace();
                    lastRepE = e;
                    repEx++;
                    continue;
                }
                if (loadedDocument == null) {
                    continue;
                }

                // A true return means the callback asked to stop.
                if (addResult(loadedDocument, matchingDocuments, null, null)) {
                    cancelled = true;
                    break;                                                                      
                }
                callback.setStatus("", allDocumentIds.length, false, 0, 0, 0);
            }
        } else {
            // The observer is registered before the index is searched so that removals during the
            // search end up in pendingDocuments.
            if(flatSearch) {
                sourceFolder.addParentListener(listener);
            }
            else {
                sourceFolder.addListener(listener, false);
            }
            boolean hasAnyResults = false;
            // Each index hit carries an id, a location path and a score; it is filtered by
            // excluded URN, by the folder its location resolves to under sourcePath, by
            // isExcluded, by whether it still loads, and by whether its database's root folder is
            // still that folder.
            List<DirectoryRepository.SearchResult> searchResults = sourceFolder.getSearchIndex().searchDocuments(sourceFolder, query);
            for (DirectoryRepository.SearchResult result : searchResults) {
                if (sourceFolder.isCancelled()) {
                    break;
                }
                URN urn = sourceFolder.getUrn(result.id);
                if (excludedUrns.contains(urn)) {
                    continue;
                }
                String location = result.location;
                LocalFolder folder = findFolder(location, sourcePath);
                if (folder == null) {
                    continue;
                }
                if(isExcluded(folder)) {
                    continue;
                }
                AnnotatedPluginDocument document;
                try {
                    document = sourceFolder.loadDocument(result.id);
                } catch (RepositoryException e) {
                    // Unlike the browse path, a load failure here is skipped without being counted
                    // or reported.
                    continue;
                }
                if (document == null) {
                    continue;
                }
                DatabaseService database = document.getDatabase();
                if(!(database instanceof LocalDatabaseService)) {
                    continue;
                }
                if(((LocalDatabaseService)database).getRootFolder() != folder) {
                    // The document has probably been moved to another folder since the index was created
                    Log.warn("Document " + document.getName() + " has moved since it was indexed. Excluding from results");
                    continue;
                }
                Map<String, Object> fieldSearchValues = new HashMap<String, Object>();
                // Example: an index score of 0.42 becomes a Percentage of 42.
                fieldSearchValues.put(scoreField.getCode(), new Percentage(result.getScore() * 100));
                boolean shouldCancel = addResult(document, matchingDocuments, fieldSearchValues, null);
                if (shouldCancel) {
                    cancelled = true;
                    break;
                }
                hasAnyResults = true;
                // Text searches move on; similarity searches update the found count, and a true
                // return from setMessage cancels.
                if(!blastSearch) {
                    continue;
                }
                if(matchingDocuments != null) {
                    cancelled = callback.setMessage("Searching database for sequences to BLAST - Found " + StringUtilities.commaFormat(matchingDocuments.size()) + " ...");
                }
                if(cancelled) {
                    break;
                }
            }
            // The warning depends on the query and on whether any hit was added; an empty string
            // means nothing is shown.
            String warning = sourceFolder.getSearchIndex().getSearchWarning(query, hasAnyResults);
            if(warning.length() > 0) {
                callback.setFinalStatus(warning, true);
            }
        }
        // Any load failure reports a warning and also skips BLAST scoring, because the else-if
        // branch runs only when no failure was recorded.
        if(lastRepE != null) {
            String errorMessage = "Failed to load " + repEx + " documents in folder. Reason = ";
            errorMessage += lastRepE.getMessage();
            Log.error(errorMessage);
            callback.issueWarning(errorMessage, "");
        }
        else if (!cancelled && blastSearch) {
            cancelled = scoreByBlast(matchingDocuments);
        }

        // Stops forwarding changes once the callback no longer accepts them
        SimpleListener changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Called by the callback when it stops taking changes; it locks acceptingChanges
                // as the observer does, so no event is forwarded after this.
                synchronized (acceptingChanges) {
                    acceptingChanges.set(false);
                    sourceFolder.removeListener(listener);
                }
            }
        };

        synchronized (acceptingChanges) {
            // Decided under the acceptingChanges lock so observer events see either the old or the
            // new state; a cancelled run never keeps listening, and its observer is unregistered
            // at once.
            if (!cancelled && callback.acceptsChangesAfterRetrieveCompletes(changeListener)) {
                acceptingChanges.set(true);
            } else {
                acceptingChanges.set(false);
                sourceFolder.removeListener(listener);
            }
        }

        // Only delete pending documents if they are going to be listened for
        List<AnnotatedPluginDocument> toRemove = new ArrayList<AnnotatedPluginDocument>();
        synchronized (collectionStarted) {
            // getAndSet makes sure the queue is taken only once and ends queuing in the observer;
            // the removals are then sent outside the lock, so callback.remove runs without holding
            // it.
            if (!collectionStarted.getAndSet(true) && acceptingChanges.get()) {
                toRemove.addAll(pendingDocuments);
            }
        }
        for (AnnotatedPluginDocument remove : toRemove) {
            callback.remove(remove);
        }

        // Thrown last so that the listener cleanup above also happens on cancelled runs.
        if(cancelled) {
            throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * Returns true if this query indicates that all documents or all documents in the current folder should be loaded
     * @param query the query
     * @return true if this query indicates that all docs should be loaded
     */
    private static boolean isBrowseQuery(Query query) {
        if(query.isBrowse()) {
            return true;
        }

        if(query instanceof BasicSearchQuery) {
            String term = ((BasicSearchQuery)query).getSearchText();
            if(term.length() == 0) {
                return true;
            }
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm)query;
            // Example: an all-fields CONTAINS term with the single value "" counts as browsing,
            // just as basic search text of length 0 does.
            if(queryTerm.getField().equals(DocumentField.ALL)
                && queryTerm.getValues().length == 1
                && queryTerm.getValues()[0].toString().length() == 0
                && queryTerm.getCondition().equals(Condition.CONTAINS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when callback.add asks to stop; null documents, and documents whose URN
     * sourceFolder.getNode cannot resolve, yield false without being added. When
     * blastCollectedDocuments is non-null the document is only collected. A null folderViewChanged
     * counts as unchanged.
     */
    final boolean addResult(AnnotatedPluginDocument document, List<AnnotatedPluginDocument> blastCollectedDocuments, Map<String, Object> fieldSearchValues, ValueProvider<Boolean> folderViewChanged) {
        if(document == null) {
            return false;
        }
        if (fieldSearchValues == null) {
            fieldSearchValues = new HashMap<String, Object>();
        }

        LocalFolder db = (LocalFolder) sourceFolder.getNode(document.getURN());
        if (db == null) {
            return false;
        }
        if(showPaths) {
            // remove root path from database path to get relative path in folder
            String sp = sourceFolder.getPath();
            String dp = db.getPath();
            // Example: sp "/a" and dp "/a/b/c" give len 2, the slash at index 2 bumps it to 3, and
            // the stored path is "b/c"; a document directly in sourceFolder gets "".
            if(dp.startsWith(sp)) {
                int len = sp.length();
                if(len < dp.length() && dp.charAt(len) == '/') {
                    len++;
                }
                dp = dp.substring(len);
            }
            fieldSearchValues.put(LocalFolder.FOLDER_FIELD.getCode(), dp);
        }
        if (blastCollectedDocuments == null) {
            // Folder view properties are not applied once the folder view document has changed.
            if (db == sourceFolder) {
                AnnotatedPluginDocument folderViewAnnotated = null;
                FolderViewDocument folderViewDocument = null;
                URN underlyingUrn = null;
                try {
                    folderViewAnnotated = db.getFolderViewDocument();
                    if(folderViewAnnotated != null && FolderViewDocument.class.isAssignableFrom(folderViewAnnotated.getDocumentClass())) {
                        folderViewDocument = (FolderViewDocument) folderViewAnnotated.getDocument();
                        underlyingUrn = folderViewAnnotated.getURN();
                    }
                } catch (DocumentOperationException e) {
                    e.printStackTrace();
                }
                // Documents in sourceFolder are dropped when its current folder view is not the
                // one this retriever was built with; two nulls count as equal. A
                // DocumentOperationException above leaves underlyingUrn null.
                if(!GeneralUtilities.safeEquals(underlyingUrn, rootUrn)) {
                    return false;
                }
                
                if(folderViewDocument != null && (folderViewChanged == null || !folderViewChanged.getValue()) ) {
                    Map<String, Object> props = folderViewDocument.getFolderView().getPropertiesForDocument(document.getURN());
                    if (props != null) {
                        for (Map.Entry<String, Object> entry : props.entrySet()) {
                            // Values already present, such as the score, E value or folder path,
                            // take precedence over folder-view properties.
                            if (!fieldSearchValues.containsKey(entry.getKey())) {
                                fieldSearchValues.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
            // Runs for every document handed to the callback, after all defaults have been merged.
            propertiesAdjuster.adjustProperties(document, fieldSearchValues);
            if (callback.add(document, fieldSearchValues)) {
                return true;
            }
        } else {
            blastCollectedDocuments.add(document);
        }
        return false;
    }

    /**
     * Resolves an index location to a folder under sourceFolder. Example: sourcePath "/root" and
     * path "/root/x/y" give getChild("x/y"), path "/root" itself gives sourceFolder, and a path
     * not starting with sourcePath, or a failed lookup, gives null.
     */
    private LocalFolder findFolder(String path, String sourcePath) {
        if (!path.startsWith(sourcePath)) {
            return null;
        }
        path = path.substring(sourcePath.length());
        if(path.length()>0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if(path.length() == 0) {
            return sourceFolder;
        }
        try {
            return (LocalFolder) sourceFolder.getChild(path);
        } catch (RepositoryException e) {
            return null;
        }
    }

     /**
      * Scores each collected sequence against searchText with BlastSearcher, keeps the non-null
      * hits with their index into sequenceDocuments, sorts them, then adds each to the callback
      * with an E value. Returns true if a status update reports cancellation or the callback asks
      * to stop; load and search failures become DatabaseServiceException.
      */
     private boolean scoreByBlast(List<AnnotatedPluginDocument> sequenceDocuments) throws DatabaseServiceException {
        final String sequence = searchText;  
        final boolean nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        final int wordLength;
        Scores scores;
        float cutoff;
        WordLookup wordLookup;
        // Clamped to 1 so that the word length is at least 1 even for empty text.
        int sequenceLength = Math.max(sequence.length(), 1);

        if(nucleotide) {
            wordLength = Math.min(sequenceLength, 11);
            wordLookup = WordLookup.forNucleotides(wordLength);
            int matchScore = 5;
            int mismatchScore = -4;
            scores = new NucleotideScores(5, -4);
            // Example: a 20-letter nucleotide query gives word length 11 and cutoff (11-1)*5+4 =
            // 54; a 2-letter query gives word length 2 and cutoff 2*5 = 10.
            cutoff = wordLength >= 3 ? (wordLength - 1) * matchScore - mismatchScore : wordLength * matchScore;
        } else {
            wordLength = Math.min(sequenceLength, 3);
            wordLookup = WordLookup.forProteins(wordLength);
            scores = ScoresFactory.generateScores("Blosum62");
            // Protein word lengths are 1 to 3, so the checks below leave the cutoff at 3, 6 or 15.
            cutoff = wordLength * 5;
            if(wordLength==1) {
                cutoff = 3.0f;
            }
            if(wordLength==2) {
                cutoff = 6.0f;
            }
            if(wordLength==3) {
                cutoff = 15.0f;
            }
        }

        final int numDocuments = sequenceDocuments.size();

        List<BlastSearcher.BlastHit> hits = new ArrayList<BlastSearcher.BlastHit>();
        BlastSearcher searcher;
        long databaseSize = 0;
        try {
            searcher = new BlastSearcher(wordLookup, scores, sequence, cutoff);
            for (int i=0; i<numDocuments; i++) {
                // Example: with 4 documents, i = 2 reports BLAST document 3 of 4 (50% complete).
                String message = String.format("BLAST document %,d of %,d (%d%% complete)", (i+1), numDocuments, (int)(i*100.0/numDocuments));
                if (callback.setStatus(message, -1, false, -1, -1, -1)) {
                    return true;
                }
                AnnotatedPluginDocument nextDoc = sequenceDocuments.get(i);
                SequenceDocument sequenceDocument = (SequenceDocument) nextDoc.getDocumentOrThrow(DatabaseServiceException.class);
                CharSequence charSeq = sequenceDocument.getCharSequence();
                // The summed length of every scanned sequence, hit or not, is the database size
                // used for E values.
                databaseSize += charSeq.length();
                BlastSearcher.BlastHit hit;
                try {
                    hit = searcher.search(charSeq);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
                if (hit != null) {
                    hits.add(hit);
                    // documentIndex links the hit back to its document once the hits are sorted.
                    hit.documentIndex = i;
                }
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        if (callback.setStatus("Sorting " + hits.size() + " results", -1, false, -1, -1, -1)) {
            return true;
        }
        // Order comes from BlastHit's own comparison.
        Collections.sort(hits);

        double meanMax = averageMaxScore(scores, sequence);

        for (BlastSearcher.BlastHit hit : hits) {
            AnnotatedPluginDocument doc = sequenceDocuments.get(hit.documentIndex);
            // Example: a raw score of 50 with meanMax 5 normalises to 10; for a 4-letter query
            // over 1000 letters of sequence, computeEValue gives 4*1000*e^-10, about 0.18.
            double normalisedScore = hit.score/meanMax;
            double eValue = computeEValue(normalisedScore, sequence.length(),  databaseSize);
            EValue eValueWrapper = new EValue(eValue, 2);
            Map<String, Object> exposeValues = new HashMap<String, Object>();
            exposeValues.put(eValueField.getCode(), eValueWrapper);
            boolean shouldCancel = addResult(doc, null, exposeValues, null);
            if (shouldCancel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds, for each character code 0 to 126, its best score against any code in that range,
     * never below 0, and averages those maxima over the query. Characters outside the range add 0
     * but still count in the length; for example, a query ACGT whose letters each have a best
     * score of 5 gives 5.
     */
    private static double averageMaxScore(Scores scores, String sequence) {
        final int tableSize = 127;
        float[] maxScores = new float[tableSize];
        for(char i='\0'; i<tableSize; i++) {
            float max = 0.0f;
            for(char j='\0'; j<tableSize; j++) {
                float score = scores.getScore(i, j);
                if(score > max) {
                    max = score;
                }
            }
            maxScores[i] = max;
        }
        double maxSum = 0.0;
        for(char c : sequence.toCharArray()) {
            if(c>=0 && c < tableSize) {
                float charMax = maxScores[c];
                maxSum+=charMax;
            }
        }
        return maxSum/sequence.length();
    }
    

    /**
     * @param normalizedScore Normalised score
     * @param queryLen length of query
     * @param dbSize sum of document lengths in the search database
     * @return the e-value for the normalized score
     */
    private double computeEValue(double normalizedScore, int queryLen, long dbSize) {
        return 1.0 * queryLen * dbSize * Math.exp(-1.0*normalizedScore);
    }
}
