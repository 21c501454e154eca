/*
 * Runs one query against a local folder and reports each matching document to a RetrieveCallback,
 * then can keep the result up to date. retrieve() may run only once. It first turns a similarity
 * search into a document-type query. It then walks either the search source's hits or, for a
 * browse, every document URN in the folder. Each document passes through addDocument, which either
 * hands it to the callback with its result properties or collects it for BLAST scoring. The shared
 * listener queues additions and removals in pendingFolders and pendingDocuments until retrieve()
 * decides whether the callback accepts later changes; after that, events are replayed or forwarded
 * straight away, under the acceptingChanges and finished monitors.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.documents.DocumentContents;
import com.nordedex.geneious.common.privateapi.Counters;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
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
import com.nordedex.utilities.ValueSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import org.virion.jam.util.SimpleListener;

import unnamed.Blaster;
import unnamed.Log;
import unnamed.WordFinder;

/**
 * Runs a query against a local folder and reports the matching documents to a RetrieveCallback.
 */
class DocumentRetriever {
    /**
     * Result property for similarity searches, filled by addBlastResults with the computed E
     * value.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField(
            "E Value",
            "search local documents E Value",
            "searchEValue",
            EValue.class
    );

    /**
     * Result property for text searches: hit.getScore() times 100, so a hit score of 0.42 is shown
     * as 42%.
     */
    public static DocumentField scoreField = DocumentField.createCustomField(
            "Score",
            "The score for the search",
            "searchResultScore",
            Percentage.class);

    static {
        scoreField.setReverseSort(true);
    }

    LocalFolder folder;
    /**
     * Replaced by convertBlastQuery for similarity searches; the listener reads this field, so it
     * sees the converted query.
     */
    Query query;
    RetrieveCallback callback;
    /**
     * Applied to every result property map just before callback.add.
     */
    private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;

    /**
     * Set by the first retrieve() call; any later call throws.
     */
    private boolean retrieved;

    /**
     * Checked only in the search-hit path; browse results and live additions are not filtered by
     * it.
     */
    private Set<URN> excludedUrns = new HashSet<URN>();

    /**
     * searchText and alphabet are set only by convertBlastQuery and stay null for text searches.
     */
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;

    /**
     * When true, addDocument collects documents instead of reporting them, and the listener
     * ignores live additions.
     */
    boolean usesBlast = false;

    /**
     * Chooses how the listener is registered, and whether documents from folders other than this
     * one are excluded.
     */
    private boolean localQuery;
    boolean browse;

    private boolean showRelativePath;

    /**
     * False until retrieve() has finished its main pass and the callback agreed to take later
     * changes; its monitor also guards removing the listener.
     */
    final AtomicBoolean acceptingChanges = new AtomicBoolean(false);
    /**
     * URN of the view document given at construction, or null; addDocument drops results from this
     * folder when its current view document has a different URN.
     */
    private final URN folderUrn;

    /**
     * Only records state; nothing is searched until retrieve(). folder and excludedUrns must be
     * non-null, while viewDocument may be null.
     */
    public DocumentRetriever(LocalFolder folder, Query query, RetrieveCallback callback, URN[] excludedUrns, WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster, FolderViewDocument viewDocument) {
        AnnotatedPluginDocument result = viewDocument != null ? DocumentUtilities.getAnnotatedPluginDocumentThatContains(viewDocument) : null;
        folderUrn = result != null ? new URN(result.getURN()) : null;

        // Debug switch that delays construction by three seconds.
        if (LocalDatabaseService.simulateSlowRetrieval) {
            ThreadUtilities.sleep(3000);
        }

        retrieved = false;
        this.folder = folder;
        this.query = query;
        this.callback = callback;
        this.propertiesAdjuster = propertiesAdjuster;

        for (URN excludedUrn : excludedUrns) {
            this.excludedUrns.add(excludedUrn);
        }

        localQuery = LocalFolder.isLocalQuery(query);
        showRelativePath = folder.showsRelativePath(query);

    }

    /**
     * True only for a single AdvancedSearchQueryTerm on the document-type field with EQUAL;
     * compound queries and other conditions give false.
     */
    boolean isDocumentTypeQuery(Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
            DocumentField field = term.getField();
            if (DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode())) {
                if (term.getCondition().equals(Condition.EQUAL)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain substring test: true if the index string of any term value occurs in the document's
     * indexed contents. Non-term queries always give false.
     */
    boolean matchesTextQuery(AnnotatedPluginDocument document, Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
            String indexedContents = DocumentContents.getIndexedContents(document);
            DocumentField field = term.getField();
            for (Object value : term.getValues()) {
                String stringValue = FieldValues.toIndexString(value, field);
                if (indexedContents.contains(stringValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A non-local query accepts only the searched folder itself, and a search from the root skips
     * folders flagged as excluded from root search.
     */
    boolean isExcludedFolder(LocalFolder folder) {
        if (!localQuery && folder != this.folder) {
            return true;
        }
        if (this.folder.isRootFolder() && folder.isExcludedFromRootSearch()) {
            return true;
        }
        return false;
    }

    public void retrieve() throws DatabaseServiceException {
        if (retrieved) {
            throw new RuntimeException("already retrieved");
        }
        boolean cancelled = false;
        retrieved = true;

        // Must come before isBrowseQuery, because it can replace query.
        convertBlastQuery();

        // A null list tells addDocument to report straight to the callback.
        List<AnnotatedPluginDocument> blastDocuments = usesBlast ? new ArrayList<AnnotatedPluginDocument>() : null;
        String db = folder.getPath();
        // Failures are counted only in the browse path; e keeps the last one for the warning.
        int exceptions = 0;
        RepositoryException e = null;


        browse = isBrowseQuery(query);

        if (usesBlast) {
            callback.setMessage("Searching database for sequences to BLAST ...");
        }

        // The listener is registered before searching, so changes made meanwhile are queued rather
        // than missed.
        if (!browse) {
            if (localQuery) {
                folder.addListener(listener);
            }
            else {
                folder.addFolderListener(listener, false);
            }
            List<SearchSource.SearchHit> hits = folder.getSearchSource().search(folder, query);
            boolean anyMightHaveBeenCut = false;
            for (SearchSource.SearchHit hit : hits) {
                // A closed folder ends the loop without counting as a cancellation.
                if (folder.isClosed()) {
                    break;
                }
                URN urn = folder.createUrn(hit.urn);
                if (excludedUrns.contains(urn)) {
                    continue;
                }
                // Hits whose path is not under this folder's path, or that cannot be resolved, are
                // skipped.
                LocalFolder docFolder = findFolder(hit.path, db);
                if (docFolder == null || isExcludedFolder(docFolder)) {
                    continue;
                }
                AnnotatedPluginDocument document;
                // A hit that fails to load is skipped silently, unlike the browse path, which
                // counts failures.
                try {
                    document = folder.getDocument(hit.urn);
                }
                catch (RepositoryException e1) {
                    continue;
                }
                if (document == null) {
                    continue;
                }
                // Document-type hits are rechecked against the indexed contents; convertBlastQuery
                // produces exactly this kind of query.
                if(isDocumentTypeQuery(query)) {
                    if(!matchesTextQuery(document, query)) {
                        continue;
                    }
                }
                DatabaseService db2 = document.getDatabase();
                if (!(db2 instanceof LocalDatabaseService)) {
                    continue;
                }
                // A document whose database now belongs to a folder other than its indexed path is
                // dropped.
                if (((LocalDatabaseService) db2).getFolder() != docFolder) {
                    Log.info("Document " + document.getName() + " has moved since it was indexed. Excluding from results");
                    continue;
                }

                Map<String, Object> searchResultProperties = new HashMap<String, Object>();
                searchResultProperties.put(scoreField.getCode(), new Percentage(hit.getScore() * 100));
                // addDocument returns true only when the callback asks to stop.
                if (addDocument(document, blastDocuments, searchResultProperties, null)) {
                    cancelled = true;
                    break;
                }
                anyMightHaveBeenCut = true;
                if (usesBlast && blastDocuments != null) {
                    if (callback.setMessage("Searching database for sequences to BLAST - Found " + StringUtilities.commaFormat(blastDocuments.size()) + " ...")) {
                        cancelled = true;
                        break;
                    }
                }
            }

            // An empty message means no final status is set.
            String finalMessage = folder.getSearchSource().getFinalStatusMessage(query, anyMightHaveBeenCut);
            if (finalMessage.length() > 0) {
                callback.setFinalStatus(finalMessage, true);
            }

        }
        else {
            // Registers the listener and fetches the URNs in one call.
            String[] urnStrings = folder.addListenerAndGetDocumentUrns(listener, false, localQuery, false);

            callback.setStatus("", urnStrings.length, false, 0, 0, 0);

            int i = 0;
            for (String urnStr : urnStrings) {
                // Progress is read before the increment and the message after it: the first
                // document of 200 gives 0/200 but says "Loaded 1 of 200".
                if (callback.setProgress((double) i++ / urnStrings.length)) {
                    cancelled = true;
                    break;
                }
                callback.setMessage("Loaded " + i + " of " + urnStrings.length + " documents");
                if (folder.isClosed()) {
                    break;
                }
                try {
                    AnnotatedPluginDocument doc = folder.getDocument(urnStr);
                    if (doc != null) {
                        if (addDocument(doc, blastDocuments, null, null)) {
                            cancelled = true;
                            break;
                        }
                        callback.setStatus("", urnStrings.length, false, 0, 0, 0);
                    }
                }
                catch (RepositoryException e1) {
                    e1.printStackTrace();
                    e = e1;
                    exceptions++;
                }
            }

        }

        // BLAST scoring runs only when no load failure was recorded and the retrieval was not
        // cancelled.
        if (e != null) {
            String message = "Failed to load " + exceptions + " documents in folder. Reason = " + e.getMessage();
            Log.warning(message);
            callback.issueWarning(message, "");
        }
        else if (!cancelled && usesBlast) {
            cancelled = addBlastResults(blastDocuments);
        }

        // Fired by the callback to stop live updates. It clears the flag and removes the listener
        // under the same monitor the listener checks, so no event is forwarded after removal.
        SimpleListener acceptingChangesListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                synchronized (acceptingChanges) {
                    acceptingChanges.set(false);
                    folder.removeListener(listener);
                }
            }
        };

        // A cancelled retrieval never accepts changes; otherwise the callback decides. Setting the
        // flag under the monitor keeps the listener's check and its action consistent.
        synchronized (acceptingChanges) {
            boolean accepting = !cancelled && callback.acceptsChangesAfterRetrieveCompletes(acceptingChangesListener);
            acceptingChanges.set(accepting);
            if (!accepting) {
                folder.removeListener(listener);
            }
        }

        //Just take a snapshot of all the pending documents.  All subsequent document additions / removals
        //will be actioned.
        Map<AnnotatedPluginDocument, LocalFolder> documentsToAdd = new LinkedHashMap<AnnotatedPluginDocument, LocalFolder>();
        List<AnnotatedPluginDocument> documentsToRemove = new ArrayList<AnnotatedPluginDocument>();
        // finished is set exactly once. The queues are copied only if changes are accepted; from
        // then on the listener stops queuing and either forwards events or drops them.
        synchronized (finished) {
            if (!finished.getAndSet(true) && acceptingChanges.get()) {
                documentsToAdd.putAll(pendingFolders);
                documentsToRemove.addAll(pendingDocuments);
            }
        }
        // Replayed outside the locks through the listener, which now sees acceptingChanges true
        // and calls addDocument.
        for (Map.Entry<AnnotatedPluginDocument, LocalFolder> entry : documentsToAdd.entrySet()) {
            listener.documentAdded(entry.getKey(), entry.getValue());
        }
        for (AnnotatedPluginDocument toRemove : documentsToRemove) {
            callback.remove(toRemove);
        }

        // Cancellation is reported as an exception only after the listener and queues are handled.
        if (cancelled) {
            throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * True for the query's own browse flag, for empty basic search text, or for an ALL-field
     * CONTAINS term with a single empty value. A BasicSearchQuery of "" is a browse; "abc" is not.
     */
    private static boolean isBrowseQuery(Query query) {
        if (query.isBrowse()) {
            return true;
        }
        else if (query instanceof BasicSearchQuery) {
            BasicSearchQuery bsq = (BasicSearchQuery) query;
            return bsq.getSearchText().length() == 0;
        }
        else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm asqt = (AdvancedSearchQueryTerm) query;
            if (asqt.getField().equals(DocumentField.ALL)) {
                if (asqt.getValues().length == 1 && asqt.getValues()[0].toString().length() == 0) {
                    if (asqt.getCondition().equals(Condition.CONTAINS)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // A similarity search becomes a query for all sequences of the matching alphabet; these are scored with BLAST afterwards.
    private void convertBlastQuery() {
        // A null searchType or "Text Search" leaves the query unchanged. "Nucleotide Similarity
        // Search" selects nucleotides and any other value selects proteins. The query must be a
        // BasicSearchQuery here.
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery) query).getSearchText();

            Map<String, Object> extendedOptions = new HashMap<String, Object>();
            // Only includeSubfolders is carried over to the replacement query.
            extendedOptions.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
            String value = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
            this.query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{value}, extendedOptions);
            usesBlast = true;
        }
    }

    /**
     * Built in the field initializer, so each retriever has its own listener bound to it.
     */
    private DocumentListener listener = new RetrieverDocumentListener(this);

    /**
     * Returns true only when callback.add asks to stop; a null document, an unknown containing
     * folder, a view-document mismatch or a BLAST collection all return false. When blastDocs is
     * non-null the document is only appended and the property map is discarded.
     */
    final boolean addDocument(AnnotatedPluginDocument doc, List<AnnotatedPluginDocument> blastDocs, Map<String, Object> searchResultProperties, ValueSupplier<Boolean> changesDetectedSupplier) {
        if (doc == null) {
            return false;
        }
        if (searchResultProperties == null) {
            searchResultProperties = new HashMap<String, Object>();
        }
        LocalFolder docFolder = (LocalFolder) folder.getFolderContaining(doc.getURN());
        addResult1.incrementAndGet();
        if (docFolder == null) {
            return false;
        }
        if (showRelativePath) {
            String db = folder.getPath();
            String folderDb = docFolder.getPath();
            // The test is string-based. Searching "a/b", a document in "a/b/c/d" gets "c/d", one
            // in "a/b" gets "", and one in "a/bc" gets "c", because charAt(3) is 'c', not '/'.
            if (folderDb.startsWith(db)) {
                int ix = db.length();
                if (ix < folderDb.length() && folderDb.charAt(ix) == '/') {
                    ix++;
                }
                folderDb = folderDb.substring(ix);
            }
            searchResultProperties.put(LocalFolder.folderPathField.getCode(), folderDb);
        }
        addResult2.incrementAndGet();
        if (blastDocs == null) {
            // Only documents directly in the searched folder get folder-view properties and the
            // view-URN check; documents from subfolders skip both.
            if (docFolder == this.folder) {
                FolderViewDocument folderViewDocument = null;
                URN folderUrn = null;
                try {
                    AnnotatedPluginDocument annotatedDocument = docFolder.getFolderViewAnnotatedDocument();
                    if (annotatedDocument != null && FolderViewDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                        folderViewDocument = (FolderViewDocument) annotatedDocument.getDocument();
                        folderUrn = annotatedDocument.getURN();
                    }
                }
                catch (DocumentOperationException e) {
                    e.printStackTrace();
                }
                if (!GeneralUtilities.safeEquals(folderUrn, this.folderUrn)) {
                    return false;
                }
                if (folderViewDocument != null) {
                    // View properties are skipped once the listener reports a view change;
                    // existing keys, such as score or path, win over them.
                    if (changesDetectedSupplier == null || !(Boolean) changesDetectedSupplier.get()) {
                        Map<String, Object> viewProperties = folderViewDocument.getFolderView().getPropertiesForDocument(doc.getURN());
                        if (viewProperties != null) {
                            for (Map.Entry<String, Object> entry : viewProperties.entrySet()) {
                                if (!searchResultProperties.containsKey(entry.getKey())) {
                                    searchResultProperties.put(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }
            }
            addResult3.incrementAndGet();
            this.propertiesAdjuster.adjustProperties(doc, searchResultProperties);
            if (callback.add(doc, searchResultProperties)) {
                return true;
            }
        }
        else {
            addResult4.incrementAndGet();
            blastDocs.add(doc);
        }
        return false;
    }

    /**
     * Shared named counters, counting how far live additions get through
     * RetrieverDocumentListener.documentAdded.
     */
    static AtomicInteger documentAdded1 = Counters.getCounter("documentAdded1");
    static AtomicInteger documentAdded2 = Counters.getCounter("documentAdded2");
    static AtomicInteger documentAdded3 = Counters.getCounter("documentAdded3");
    static AtomicInteger documentAdded4 = Counters.getCounter("documentAdded4");
    /**
     * Set once by retrieve() after the main pass; the listener queues events only while it is
     * false.
     */
    final AtomicBoolean finished = new AtomicBoolean(false);
    final List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Additions seen before acceptance, in arrival order; a document added twice keeps one entry
     * with its latest folder. Guarded by the finished monitor, as is pendingDocuments.
     */
    final Map<AnnotatedPluginDocument, LocalFolder> pendingFolders = new LinkedHashMap<AnnotatedPluginDocument, LocalFolder>();
    /**
     * Maps an indexed path to a folder under the search folder. With search path "x/y", "x/y/z"
     * resolves "z", "x/y" returns folder itself, and "x/q" returns null. folder must be a
     * PathResolver.
     */
    private LocalFolder findFolder(String dbName, String searchDbName) {
        if (!dbName.startsWith(searchDbName)) {
            return null;
        }
        String pathNames = dbName.substring(searchDbName.length());
        if (pathNames.length() > 0 && pathNames.charAt(0) == '/') {
            pathNames = pathNames.substring(1);
        }
        if (pathNames.length() == 0) {
            return folder;
        }
        try {
            return (LocalFolder) ((PathResolver) folder).resolveFolder(pathNames);
        }
        catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Named counters for the stages of addDocument.
     */
    private static AtomicInteger addResult1 = Counters.getCounter("addResult1");
    private static AtomicInteger addResult2 = Counters.getCounter("addResult2");
    private static AtomicInteger addResult3 = Counters.getCounter("addResult3");
    private static AtomicInteger addResult4 = Counters.getCounter("addResult4");

    /**
     * Scores collected sequences against searchText and reports the hits in sorted order; returns
     * true if the callback cancels.
     */
    private boolean addBlastResults(List<AnnotatedPluginDocument> blastDocuments) throws DatabaseServiceException {
        String query = searchText;
        Scores scores;
        int numNucs = 0;
        float cutoff;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            numNucs = 1;
        }

        // Empty search text still gives a word length of 1.
        int qlen = Math.max(query.length(), 1);
        WordFinder wordFinder;
        if (numNucs == 1) {
            qlen = Math.min(qlen, 11);
            wordFinder = WordFinder.forNucleotides(qlen);
            scores = new NucleotideScores(5, -4);
            // With match 5 and mismatch -4, a length of 11 gives 5*10+4 = 54, and a length of 2
            // gives 10.
            cutoff = qlen >= 3 ? 5 * (qlen - 1) - (-4) : 5 * qlen;
        }
        else {
            // Protein word length is capped at 3, and each length 1 to 3 gets a fixed cutoff of 3,
            // 6 or 15.
            qlen = Math.min(qlen, 3);
            wordFinder = WordFinder.forProteins(qlen);
            scores = ScoresFactory.generateScores("Blosum62");
            cutoff = qlen * 5;
            if (qlen == 1) {
                cutoff = 3;
            }
            if (qlen == 2) {
                cutoff = 6;
            }
            if (qlen == 3) {
                cutoff = 15;
            }
        }

        int numDocs = blastDocuments.size();

        Blaster blaster;
        List<Blaster.Hit> results = new ArrayList<Blaster.Hit>();
        try {
            blaster = new Blaster(wordFinder, scores, query, cutoff);

            long totalLen = 0;
            for (int i = 0; i < numDocs; i++) {
                String statusText = String.format("BLAST document %,d of %,d (%d%% complete)", (i + 1), numDocs, (int) (100.0 * i / numDocs));
                if (callback.setStatus(statusText, -1, false, -1, -1, -1)) {
                    return true;
                }
                // The document-type query ensures these are sequence documents.
                SequenceDocument doc = (SequenceDocument) blastDocuments.get(i).getDocumentOrThrow(DatabaseServiceException.class);
                CharSequence sequence = doc.getCharSequence();
                // The total length of all sequences scanned is the database size used in the E
                // value.
                totalLen += sequence.length();
                Blaster.Hit result;
                try {
                    result = blaster.search(sequence);
                }
                catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
                if (result != null) {
                    results.add(result);
                    // The index is kept because sorting reorders the hits.
                    result.documentIndex = i;
                }
            }

            if (callback.setStatus("Sorting " + results.size() + " results", -1, false, -1, -1, -1)) {
                return true;
            }
            // Uses Blaster.Hit's own ordering.
            Collections.sort(results);

            double averageSelfScore = averageSelfScore(scores, query);
            for (Blaster.Hit result : results) {
                AnnotatedPluginDocument doc = blastDocuments.get(result.documentIndex);

                // Dividing by the average self score: a raw score of 54 against an average of 5
                // gives 10.8.
                double normalizedScore = result.score / averageSelfScore;

                // For a normalized score of 10, a query of 20 and a total of 1,000,000 residues:
                // 20*1,000,000*e^-10 ≈ 908.
                double evalue = computeEValue(normalizedScore, query.length(), totalLen);

                EValue eValue = new EValue(evalue, 2);
                Map<String, Object> searchResultProperties = new HashMap<String, Object>();
                searchResultProperties.put(eValueField.getCode(), eValue);
                // Passing a null list makes addDocument report the document directly.
                if (addDocument(doc, null, searchResultProperties, null)) {
                    return true;
                }
            }

        }
        catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        return false;
    }

    /**
     * For each character code 0 to 126 takes its best score against any code, never below 0, then
     * averages over the query. Characters at 127 or above add 0 but still count in the divisor,
     * and an empty query gives 0/0, which is NaN.
     */
    private static double averageSelfScore(Scores scores, String query) {
        int length = 127;
        float[] selfScore = new float[length];

        for (char ch1 = 0; ch1 < length; ch1++) {
            float maxScore = 0;
            for (char ch2 = 0; ch2 < length; ch2++) {
                float score;
                score = scores.getScore(ch1, ch2);
                if (score > maxScore) {
                    maxScore = score;
                }
            }
            selfScore[ch1] = maxScore;
        }

        double sum = 0;
        for (char ch : query.toCharArray()) {
            if (ch >= 0 && ch < length) {
                sum += selfScore[ch];
            }
        }

        return sum / query.length();
    }

    /**
     * Both constants are 1, so the result is qlen * dblen * e^-score.
     */
    private double computeEValue(double score, int qlen, long dblen) {
        double logConst = 1.0;
        double factorConst = 1.0;

        double evalue = factorConst * qlen * dblen * Math.exp(-logConst * score);
        return evalue;
    }
}
