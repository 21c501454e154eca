/*
 * Runs one search of a local folder repository and streams the matching documents to a
 * RetrieveCallback. retrieve() either walks every entry of the folder (browse or empty query) or
 * asks the folder's search index, in two passes: the query itself, then alias documents that
 * inherit the score of their target. Sequence-similarity queries are first rewritten to collect
 * every sequence of one alphabet, and those sequences are then scored with a BLAST word search and
 * reported with an E value. A RetrievalListener is attached before searching; changes it sees
 * during retrieval are buffered in the shared pending collections and replayed or dropped once
 * retrieve() decides whether the callback keeps accepting changes.
 */
package com.nordedex.plugins.local;

import com.nordedex.blast.WordMapper;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.AliasSearchUtilities;
import com.nordedex.geneious.common.privateapi.DebugCounters;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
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
import java.util.function.Supplier;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import org.virion.jam.util.SimpleListener;

class LocalSearchRetrieval {
    /**
     * Search value attached to each hit that comes from the BLAST path.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    public static DocumentField scoreField;

    static {
        // Search value attached to each hit from the index path. Reverse sort puts the highest
        // percentage first.
        scoreField = DocumentField.createCustomField("Score", "The score for the search", "searchResultScore", Percentage.class);
        scoreField.setReverseSort(true);
    }

    DirectoryRepository folder;

    Query query;

    RetrieveCallback callback;

    /**
     * Registered on the folder during retrieve() and removed when changes are no longer accepted;
     * it writes into this object's pending collections and calls addDocument.
     */
    private RepositoryListener listener = new RetrievalListener(this);

    private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;

    /**
     * True once the query has been rewritten into a sequence search; addDocument then collects
     * candidates for BLAST instead of reporting them, and the listener ignores additions.
     */
    boolean aliasSearch = false;

    /**
     * Only acts when the "searchType" extended option is present and is not "Text Search". Any
     * other value than "Nucleotide Similarity Search" selects the protein alphabet. The query must
     * then be a BasicSearchQuery, since its text becomes the sequence to BLAST. The query is
     * replaced by an equality query on the document type, carrying over only the
     * "includeSubfolders" option, so the index returns every sequence of that alphabet.
     */
    private void rewriteAsDocumentTypeQuery() {
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : (SequenceDocument.Alphabet.PROTEIN);
            searchText = ((BasicSearchQuery) query).getSearchText();
            Map<String, Object> extendedValues = new HashMap<String, Object>();
            extendedValues.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));

            String humanReadableDocumentType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
            query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{humanReadableDocumentType}, extendedValues);

            aliasSearch = true;
        }
    }

    /**
     * browseOnly and showLocation are computed here from the query as passed in, before retrieve()
     * may rewrite it. rootUrn records which folder view document the caller was showing;
     * addDocument refuses direct-folder documents when the folder's current view document differs.
     */
    public LocalSearchRetrieval(DirectoryRepository folder, Query query, RetrieveCallback callback, URN[] excludedUrns, WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster, FolderViewDocument folderViewDocument) {
        AnnotatedPluginDocument apd = folderViewDocument != null ? DocumentUtilities.getAnnotatedPluginDocumentThatContains(folderViewDocument) : null;
        rootUrn = apd != null ? new URN(apd.getURN()) : null;
        // When the service flag is set, construction pauses three seconds before any state is
        // stored.
        if (LocalDatabaseService.slowFolderViewUpdates) {
            ThreadUtilities.sleep(3000);
        }
        this.folder = folder;
        this.query = query;
        this.callback = callback;
        this.propertiesAdjuster = propertiesAdjuster;
        // excludedUrns must not be null; each entry is dropped from the index results.
        for (URN u : excludedUrns) {
            this.excludedUrns.add(u);
        }
        browseOnly = DirectoryRepository.isIncludeSubfolders(query);
        showLocation = folder.hasSearchResults(query);
    }

    /**
     * True only for a single term on the document type field with the EQUAL condition, for example
     * "document type = Nucleotide Sequence". Such hits are re-checked with matchesQueryTerm.
     */
    public static boolean isBrowseQuery(Query q) {
        if(q instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm t = (AdvancedSearchQueryTerm)q;
            DocumentField f = t.getField();
            if(DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(f.getCode()) && t.getCondition().equals(Condition.EQUAL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the searchable values of the document as the search index holds them, separated by
     * spaces (what is read before a read failure)
     */
    private static String getIndexedText(AnnotatedPluginDocument d) {
        StringBuilder text = new StringBuilder();
        try {
            for (Map.Entry<DocumentField, List<Object>> entry : d.getSearchableFieldsAndValues().entrySet()) {
                for (Object value : entry.getValue()) {
                    if (value != null) {
                        text.append(LuceneQuery.valueToString(value, entry.getKey())).append(' ');
                    }
                }
            }
        } catch (java.io.IOException e) {
            Log.warning("Could not read the searchable values of " + d.getName() + ": " + e.getMessage());
        }
        return text.toString();
    }

    /**
     * Plain substring test: true when the string form of any term value appears anywhere in the
     * document's indexed text, in any field. For a value "Nucleotide Sequence" a document matches
     * if that text occurs in any of its searchable values. Any query that is not an
     * AdvancedSearchQueryTerm never matches.
     */
    boolean matchesQueryTerm(AnnotatedPluginDocument d, Query query) {
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm t = (AdvancedSearchQueryTerm)query;
            String s = getIndexedText(d);
            DocumentField f = t.getField();
            Object[] values = t.getValues();
            for(Object v : values) {
                if(s.contains(LuceneQuery.valueToString(v, f))) return true;
            }
        }
        return false;
    }

    private Set<URN> excludedUrns = new HashSet<URN>();

    private boolean browseOnly;

    /**
     * With browseOnly set, every folder is accepted except the case handled below; otherwise only
     * the searched folder itself is accepted and any subfolder is excluded.
     */
    boolean isExcludedFolder(DirectoryRepository f) {
        if(browseOnly || f == folder) {
            // hide the contents of the deleted items folder if it is directly contained in the projects folder, but
            // not if we are searching in the deleted items folder
            if(folder.isProjectsFolder() && f.isDeletedItemsFolder()) return true;
            return false;
        }
        return true;
    }

    /**
     * Can run only once per instance; a second call throws. Returns normally only when not
     * cancelled, otherwise throws DocumentRetrievalCanceledException after the listener state has
     * been settled.
     */
    public void retrieve() throws DatabaseServiceException {
        if(retrieved) throw new RuntimeException("already retrieved");
        retrieved = true;

        rewriteAsDocumentTypeQuery();

        boolean cancelled = false;
        // Non-null only in a sequence search; addDocument fills it instead of reporting to the
        // callback.
        List<AnnotatedPluginDocument> blastDocuments = aliasSearch ? new ArrayList<AnnotatedPluginDocument>() : null;
        String searchPath = folder.getPath();
        RepositoryException lastLoadExcetion = null;
        int failedToLoad = 0;
        // Chooses between walking every folder entry and querying the search index.
        browseAll = isBrowseOrEmpty(query);

        if(aliasSearch) callback.setMessage("Searching database for sequences to BLAST ...");
        // The listener is attached before the index is read, so documents added or removed
        // meanwhile land in the pending collections.
        if (!browseAll) {
            if (browseOnly) {
                folder.addChildListener(listener);
            } else {
                folder.addRepositoryListener(listener, false);
            }

            boolean hasSearchResults = false;
            Map<URN, Float> scores = new HashMap<URN, Float>();
            // Tri-state filter: null accepts both kinds, TRUE keeps only aliases, FALSE keeps only
            // non-aliases. The alias condition is stripped from the query that is actually run.
            Boolean acceptAliases = null;
            Query actualQuery = query;
            if(AliasSearchUtilities.hasAliasCondition(query, CompoundSearchQuery.Operator.AND, Condition.EQUAL)) {
                acceptAliases = true;
                actualQuery = AliasSearchUtilities.removeAliasCondition(actualQuery);
            }
            if(AliasSearchUtilities.hasAliasCondition(query, CompoundSearchQuery.Operator.AND, Condition.NOT_EQUAL)) {
                acceptAliases = false;
                actualQuery = AliasSearchUtilities.removeAliasCondition(actualQuery);
            }

            // Pass 0 runs the query; pass 1 fetches every alias document and keeps those whose
            // target scored in pass 0.
            for(int pass = 0; pass < 2; pass++) {
                boolean searchingForAliases = pass == 1;
                if(cancelled) break;
                Query q = searchingForAliases ?
                        Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName) :
                        actualQuery;
                boolean isBrowse = isBrowseQuery(q);
                // For browse-style queries the index queue is snapshotted before the search and
                // merged into the hits after it.
                List<DirectoryRepositorySearchIndex.IndexQueueEntry> queuedResults = isBrowse ? folder.getSearchIndex().getQueueSnapshot() : null;
                List<DirectoryRepositorySearchIndex.SearchHit> hits = folder.getSearchIndex().search(folder, q);
                if(isBrowse) hits = folder.getSearchIndex().mergeQueuedResults(hits, queuedResults);
                for (DirectoryRepositorySearchIndex.SearchHit h : hits) {
                    if (folder.isCancelled()) {
                        break;
                    }

                    URN id = folder.getUrnForId(h.id);

                    AnnotatedPluginDocument apd;
                    try {
                        apd = folder.getDocumentById(h.id);
                    } catch (RepositoryException e) {
                        continue;
                    }

                    if(apd == null) {
                        continue;
                    }
                    if(isBrowse) {
                        if(!matchesQueryTerm(apd, q)) continue;
                    }
                    float score = h.getScore();
                    // Scores are recorded before the exclusion and folder checks, so an alias can
                    // still be reported in pass 1 when its target was itself filtered out.
                    if(!searchingForAliases) scores.put(id, score);

                    if (excludedUrns.contains(id)) {
                        continue;
                    }
                    // Maps the indexed location back to a folder under the search root; hits
                    // outside it or in excluded folders are skipped.
                    DirectoryRepository parent = findFolderByPath(h.location, searchPath);
                    if (parent == null || isExcludedFolder(parent)) {
                        continue;
                    }

                    DatabaseService db = apd.getDatabase();
                    if(!(db instanceof LocalDatabaseService)) continue;
                    // The document's repository must still be the folder it was indexed under.
                    if(((LocalDatabaseService)db).getRepository() != parent) {
                        Log.info("Document "+apd.getName()+" has moved since it was indexed. Excluding from results");
                        continue;
                    }

                    if(searchingForAliases) {
                        // an alias takes the score of the document it points to
                        id = AliasDocument.getAliasedUrn(apd);
                        if(id == null) continue;
                        Float aliasedDocumentScore = scores.get(id);
                        if(aliasedDocumentScore == null) continue;
                        score = aliasedDocumentScore;
                    }
                    // Applied after the alias score lookup, so TRUE keeps aliases from pass 1 and
                    // drops every non-alias hit.
                    if(Boolean.FALSE.equals(acceptAliases) && AliasDocument.isAlias(apd) || Boolean.TRUE.equals(acceptAliases) && !AliasDocument.isAlias(apd)) continue;

                    Map<String, Object> searchValues = new HashMap<String, Object>();
                    // The index score is a fraction scaled to a percentage, e.g. 0.75 becomes 75.
                    searchValues.put(scoreField.getCode(), new Percentage(score*100));
                    // A true return means the callback asked to stop.
                    if(addDocument(apd, blastDocuments, searchValues, null)) {
                        cancelled = true;
                        break;
                    }
                    hasSearchResults = true;

                    if(aliasSearch && blastDocuments != null) {
                        // In a sequence search nothing is reported yet, so only a running count is
                        // shown; a true return from setMessage is treated as cancellation.
                        cancelled = callback.setMessage("Searching database for sequences to BLAST - Found "+StringUtilities.commaFormat(blastDocuments.size())+" ...");
                        if(cancelled) break;
                    }
                }
            }
            String caveatMessage = folder.getSearchIndex().describeSearchCaveats(query, hasSearchResults);
            if(caveatMessage.length() > 0) {
                callback.setFinalStatus(caveatMessage, true);
            }
        } else {
            // Every entry is loaded; the listener is passed in here instead of being attached
            // separately.
            String[] ids = folder.listEntries(listener, false, browseOnly, false); // for browse
            callback.setStatus("", ids.length, false, 0, 0, 0);
            int loaded = 0;
            for (String id : ids) {
                // Progress uses the count before incrementing: with 4 entries it reports 0, 0.25,
                // 0.5 and 0.75, while the message reads "Loaded 1 of 4" for the first entry.
                double progress = loaded++;
                progress /= ids.length;
                if(callback.setProgress(progress)) {
                    cancelled = true;
                    break;
                }
                callback.setMessage("Loaded " + loaded + " of " + ids.length + " documents");

                if (folder.isCancelled()) {
                    break;
                }
                try {
                    AnnotatedPluginDocument d = folder.getDocumentById(id);
                    if(d != null) {
                        if(addDocument(d, blastDocuments, null, null)) {
                            cancelled = true;
                            break;
                        }
                        callback.setStatus("", ids.length, false, 0, 0, 0);
                    }
                } catch(RepositoryException e) {
                    e.printStackTrace();
                    failedToLoad ++;
                    lastLoadExcetion = e;
                }
            }

        }
        // Any load failure also skips the BLAST step, since this is an else-if.
        if(lastLoadExcetion != null) {
            String message = "Failed to load " + failedToLoad + " documents in folder. Reason = ";
            message += lastLoadExcetion.getMessage();
            Log.warning(message);
            callback.issueWarning(message, "");
        }
        else if(!cancelled && aliasSearch) {
            cancelled = runBlastSearch(blastDocuments);
        }

        // Handed to the callback so it can later stop live updates; it takes the same lock as the
        // decision below so the flag and listener removal stay consistent.
        SimpleListener doCancel = new SimpleListener() {
            @Override
            public void objectChanged() {
                synchronized (acceptsChanges) {
                    acceptsChanges.set(false);
                    folder.removeListener(listener);
                }
            }
        };
        synchronized(acceptsChanges) {
            // Changes are accepted after completion only when not cancelled and the callback
            // agrees; otherwise the listener is removed at once.
            boolean accepted = !cancelled && callback.acceptsChangesAfterRetrieveCompletes(doCancel);
            acceptsChanges.set(accepted);
            if(!accepted) {
                folder.removeListener(listener);
            }
        }

        Map<AnnotatedPluginDocument, DirectoryRepository> pendingToAdd;
        List<AnnotatedPluginDocument> pendingToRemove;
        pendingToAdd = new LinkedHashMap<AnnotatedPluginDocument, DirectoryRepository>();
        pendingToRemove = new ArrayList<AnnotatedPluginDocument>();
        // listenerDetached flips to true exactly once here, after which the listener stops
        // buffering. The buffered additions and removals are copied under the lock and replayed
        // outside it, and only when changes are accepted; otherwise they are discarded.
        synchronized(listenerDetached) {
            if (!listenerDetached.getAndSet(true) && acceptsChanges.get()) {
                pendingToAdd.putAll(pendingResults);
                pendingToRemove.addAll(pendingDocuments);
            }
        }
        for (Map.Entry<AnnotatedPluginDocument, DirectoryRepository> entry : pendingToAdd.entrySet()) {
            // Replayed through the listener, which now sees acceptsChanges set and reports via
            // addDocument.
            listener.documentAdded(entry.getKey(), entry.getValue());
        }
        for(AnnotatedPluginDocument apd : pendingToRemove) {
            callback.remove(apd);
        }
        if(cancelled) {
            throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * True for an explicit browse query, an empty basic search text, or a CONTAINS term on all
     * fields whose single value is an empty string.
     */
    private static boolean isBrowseOrEmpty(Query query) {
        if(query.isBrowse()) return true;
        if(query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length() == 0;
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            return term.getField().equals(DocumentField.ALL) && term.getValues().length == 1 && term.getValues()[0].toString().length()==0 && term.getCondition().equals(Condition.CONTAINS);
        }
        return false;
    }


    private boolean retrieved = false;

    /**
     * Shared with RetrievalListener. The listener locks acceptsChanges first and listenerDetached
     * inside it; retrieve() takes each lock separately, so that order is the only nesting.
     */
    final AtomicBoolean listenerDetached = new AtomicBoolean(false);
    /**
     * Removals seen by the listener before acceptsChanges is decided.
     */
    final List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Additions seen by the listener before acceptsChanges is decided, with the folder each came
     * from; insertion order is kept for replay.
     */
    final Map<AnnotatedPluginDocument, DirectoryRepository> pendingResults = new LinkedHashMap<AnnotatedPluginDocument, DirectoryRepository>();
    boolean browseAll;

    private boolean showLocation;

    /**
     * False until retrieve() finishes; it goes false again when the callback triggers the cancel
     * listener.
     */
    final AtomicBoolean acceptsChanges = new AtomicBoolean(false);

    private final URN rootUrn;

    static AtomicInteger documentAddedCounter1 = DebugCounters.counter("documentAdded1");
    static AtomicInteger documentAddedCounter2 = DebugCounters.counter("documentAdded2");
    static AtomicInteger documentAddedCounter3 = DebugCounters.counter("documentAdded3");
    static AtomicInteger documentAddedCounter4 = DebugCounters.counter("documentAdded4");

    /**
     * Returns true only when the callback asked to stop. With toBlast non-null the document is
     * only collected. Documents outside any folder under the search root are silently skipped.
     */
    final boolean addDocument(AnnotatedPluginDocument d, List<AnnotatedPluginDocument> toBlast, Map<String, Object> additionalMetadata, Supplier<Boolean> hasFolderViewChanged) {
        if(d == null) return false;
        if(additionalMetadata == null) additionalMetadata = new HashMap<String, Object>();
        DirectoryRepository subFolder = (DirectoryRepository)folder.getFolderContaining(d.getURN());
        addResultCounter1.incrementAndGet();
        if(subFolder == null) return false;
        // Location is shown relative to the search folder: searching "/a/b", a document in
        // "/a/b/c/d" gets "c/d", and one directly in "/a/b" gets an empty string.
        if(showLocation) {
            String path = folder.getPath();
            String d2Path = subFolder.getPath();
            if(d2Path.startsWith(path)) {
                int i = path.length();
                if(i < d2Path.length() && d2Path.charAt(i) == '/') i++;
                d2Path = d2Path.substring(i);
            }
            additionalMetadata.put(DocumentField.DATABASE_LOCATION_FIELD.getCode(), d2Path);
        }
        addResultCounter2.incrementAndGet();

        if(toBlast == null) {
            // Folder view properties apply only to documents directly in the searched folder.
            if(subFolder == folder) {
                FolderViewDocument fvDoc = null;
                URN rootUrn = null;
                try {
                    AnnotatedPluginDocument doc = subFolder.getFolderViewDocument();
                    if(doc != null && FolderViewDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                        fvDoc = (FolderViewDocument)doc.getDocument();
                        rootUrn = doc.getURN();
                    }
                } catch (DocumentOperationException e) {
                    e.printStackTrace();
                }
                // If the folder's current view document differs from the one given at construction
                // (both null counts as equal), the document is dropped.
                if(!GeneralUtilities.safeEquals(rootUrn, this.rootUrn)) {
                    return false;
                }
                // View properties are skipped once the supplier reports that the folder view
                // changed; they never overwrite values already set, such as the score or location.
                if(fvDoc != null && (hasFolderViewChanged == null || !hasFolderViewChanged.get())) {
                    Map<String, Object> viewProperties = fvDoc.getFolderView().getPropertiesForDocument(d.getURN());
                    if(viewProperties != null) {
                        for (Map.Entry<String, Object> entry : viewProperties.entrySet()) {
                            if(!additionalMetadata.containsKey(entry.getKey())) {
                                additionalMetadata.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }

            addResultCounter3.incrementAndGet();

            // The adjuster runs on the final metadata just before the callback sees it.
            propertiesAdjuster.adjustProperties(d, additionalMetadata);
            boolean result = callback.add(d, additionalMetadata);
            if(result) return true;
        } else {
            addResultCounter4.incrementAndGet();
            toBlast.add(d);
        }
        return false;
    }

    private static AtomicInteger addResultCounter1 = DebugCounters.counter("addResult1");
    private static AtomicInteger addResultCounter2 = DebugCounters.counter("addResult2");
    private static AtomicInteger addResultCounter3 = DebugCounters.counter("addResult3");
    private static AtomicInteger addResultCounter4 = DebugCounters.counter("addResult4");

    /**
     * Returns the folder for an indexed location relative to searchPath: with searchPath "/a/b",
     * "/a/b" maps to the search folder itself, "/a/b/c" to subfolder "c", and "/x" to null. A
     * failed subfolder lookup also yields null.
     */
    private DirectoryRepository findFolderByPath(String location, String searchPath) {
        if(!location.startsWith(searchPath)) return null;
        location = location.substring(searchPath.length());
        if(location.length() > 0 && location.charAt(0) == '/') location = location.substring(1);
        if(location.length() == 0) return folder;
        try {
            return (DirectoryRepository)((FolderContainer)folder).getSubfolder(location);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Scores every collected sequence against the stored search text and reports hits in sorted
     * order with an E value; returns true if the callback cancelled.
     */
    private boolean runBlastSearch(List<AnnotatedPluginDocument> possibleHits) throws DatabaseServiceException {
        String normalizedQuery = searchText;
        int seedLength = 0;

        float minScore = 0.5f;
        boolean isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        // The seed length is capped by the query length, with at least 1.
        int limit = Math.max(normalizedQuery.length(), 1);
        WordMapper params;
        Scores scores;
        if(isNucleotide) {
            seedLength = 11;
            seedLength = Math.min(limit, seedLength);
            params = WordMapper.nucleotideMapper(seedLength);
            scores = new NucleotideScores(5, -4);
            // Minimum score for nucleotides at +5 per match and -4 per mismatch: the default seed
            // of 11 gives 5*10+4 = 54, and a 2-residue query gives seed 2 and 10.
            minScore = seedLength < 3 ? seedLength * 5 : (5 * (seedLength - 1) + 4);
        } else {
            seedLength = 3;
            seedLength = Math.min(limit, seedLength);
            params = WordMapper.proteinMapper(seedLength);
            scores = ScoresFactory.generateScores("Blosum62");
            // For protein the default seed of 3 gives 15; seeds of 1 and 2 are set to 3 and 6.
            minScore = 5 * seedLength;

            if(seedLength == 1) minScore = 3;
            if(seedLength == 2) minScore = 6;
            if(seedLength == 3) minScore = 15;
        }

        int nocs = possibleHits.size();

        List<GeneiousBlast.BlastResult> results;
        long numberOfResidues = 0;
        GeneiousBlast blast;
        try {
            blast = new GeneiousBlast(params, scores, normalizedQuery, minScore);
            results = new ArrayList<GeneiousBlast.BlastResult>();
            for(int i=0; i<nocs; i++) {
                String msg = String.format("BLAST document %,d of %,d (%d%% complete)", i+1, nocs, (int)(i*100.0/nocs));
                if(callback.setStatus(msg, -1, false, -1, -1, -1)) {
                    return true;
                }
                AnnotatedPluginDocument doc = possibleHits.get(i);
                // Aliases are followed to their target, which must load as a SequenceDocument.
                SequenceDocument sd = (SequenceDocument)AliasDocument.followAlias(doc).getDocumentOrThrow(DatabaseServiceException.class);
                CharSequence document = sd.getCharSequence();
                // The summed length of all scanned sequences is used as the database size for the
                // E value.
                numberOfResidues += document.length();
                GeneiousBlast.BlastResult result;
                try {
                    result = blast.scoreSequence(document);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
                if (result != null) {
                    results.add(result);
                    // sequenceID stores the index into possibleHits so the document can be found
                    // after sorting.
                    result.sequenceID = i;
                }
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        if(callback.setStatus("Sorting "+results.size()+" results", -1, false, -1, -1, -1)) return true;

        Collections.sort(results);

        double averageBestScore = averageBestScore(scores, normalizedQuery);
        for (GeneiousBlast.BlastResult blastHit : results) {
            AnnotatedPluginDocument document = possibleHits.get(blastHit.sequenceID);
            // The raw score is normalised by the query's average best per-residue score before the
            // E value is derived.
            double eValue = calculateEValue(blastHit.score / averageBestScore, normalizedQuery.length(), numberOfResidues);
            EValue value = new EValue(eValue, 2);
            Map<String, Object> searchValues = new HashMap<String, Object>();
            searchValues.put(LocalSearchRetrieval.eValueField.getCode(), value);
            boolean result = addDocument(document, null, searchValues, null);
            if(result) return true;
        }
        return false;
    }

    /**
     * For each character code below 127 takes its best score against any code in that range, never
     * below 0, then averages those over the query characters. Characters at or above 127 add
     * nothing but still count in the divisor.
     */
    private static double averageBestScore(Scores scores, String query) {
        final int scoresToCheck = 127;
        float[] bestScores = new float[scoresToCheck];
        for(char i=0; i<scoresToCheck; i++) {
            float best = 0;
            for(char j=0; j<scoresToCheck; j++) {
                float score = scores.getScore(i, j);
                if(score > best) best = score;
            }
            bestScores[i] = best;
        }
        double avg = 0;
        for(char q : query.toCharArray()) {
            if(q < scoresToCheck) {
                avg += bestScores[q];
            }
        }
        return avg / query.length();
    }

    /**
     * querySize * dbLength * e^(-score): a normalised score of 10, a 20-residue query and 1000
     * residues gives 20000 * e^-10, about 0.91.
     */
    private double calculateEValue(double score, int querySize, long dbLength) {
        return 1.0 * querySize * dbLength * Math.exp(-1.0 * score);
    }
}
