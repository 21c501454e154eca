/*
 * Runs one search over a local DirectoryRepository2 folder and delivers the matching documents to
 * a RetrieveCallback. retrieve() chooses one of three paths: a browse that opens every listed id,
 * an index search whose hits are filtered by exclusion, folder and location, or a sequence
 * similarity search. The similarity search uses the index only to gather documents of the right
 * sequence type, then BLASTs them against the search text. Every path funnels documents through
 * addResult, which attaches metadata before calling the callback. A repository listener and the
 * acceptsChanges/finished flags let added or changed documents update the results during retrieval
 * and, if the callback agrees, after it ends.
 */
package com.nordedex.plugins.local;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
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
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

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

class SearchTask {

    /**
     * Metadata key under which runBlast stores each hit's E value, shown with two digits of
     * precision.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    /**
     * Metadata key for the index hit score, stored as a Percentage of searchHit.score(); for
     * example a score of 0.42 becomes 42%.
     */
    public static DocumentField scoreField = DocumentField.createCustomField("Score", "The score for the search", "searchResultScore", Percentage.class);

    static {
        // Set once when the class loads, before any task can store a score under this field.
        scoreField.setReverseSort(true);
    }

    private DirectoryRepository2 repository;
    private Query query;
    private RetrieveCallback callback;
    private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;

    /**
     * searchText, alphabet and isSequenceSearch are set only by applySearchType; for a text search
     * they stay null, null and false.
     */
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    private boolean isSequenceSearch = false;
    /**
     * Filled from the constructor array, but only the index-search branch of retrieve consults it.
     */
    private Set<URN> urnsToExclude = new HashSet<URN>();
    private boolean includeSubfolders;
    /**
     * Guards against a second call to retrieve.
     */
    private boolean retrieved = false;
    //used to ensure nothing fires after retrieve() has done its clean up
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Documents reported changed before retrieve finishes; retrieve replays them as removals if
     * the callback accepts later changes. Guarded by the finished lock.
     */
    private final List<AnnotatedPluginDocument> changedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Set in retrieve before any results are added, then read by the listener to decide how
     * strictly to filter added documents.
     */
    private boolean browseOnly;
    /**
     * Computed once from the original query; when true, addResult records each document's folder
     * path relative to this repository.
     */
    private boolean hasSearchResults;
    /**
     * False until the end of retrieve. While true, documentChanged removes documents from the
     * results at once; the changeListener sets it back to false.
     */
    private final AtomicBoolean acceptsChanges = new AtomicBoolean(false);

    /**
     * When the extended option searchType is present and is not "Text Search", the query becomes a
     * similarity search. "Nucleotide Similarity Search" selects nucleotides, and any other value
     * selects protein. The original query must then be a BasicSearchQuery, or the cast throws
     * ClassCastException.
     */
    private void applySearchType() {
        if(query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery)query).getSearchText();
            Map<String, Object> options = new HashMap<String, Object>();
            // Only includeSubfolders is carried into the replacement query; the other extended
            // options are dropped.
            options.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
            String type = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
            // The rewritten query is an equality query on the document type field, so
            // isBrowseQuery rejects it and retrieve takes the index-search branch to collect
            // sequences for BLAST.
            query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{type}, options);
            isSequenceSearch = true;
        }
    }

	/**
	 * includeSubfolders and hasSearchResults are derived from the query as passed in, before
	 * retrieve runs applySearchType and rewrites it.
	 */
	public SearchTask(DirectoryRepository2 repository, Query query, RetrieveCallback callback, URN[] itemsToExclude, WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster) {
        this.repository = repository;
        this.query = query;
        this.callback = callback;
        this.propertiesAdjuster = propertiesAdjuster;
        
        for (URN urn : itemsToExclude) {
            urnsToExclude.add(urn);
        }
        includeSubfolders = DirectoryRepository2.isIncludeSubfolders(query);
        hasSearchResults = repository.hasSearchResults(query);
	}

    /**
     * True only for a single AdvancedSearchQueryTerm that tests the document type field with
     * EQUAL; compound or other queries return false.
     */
    private boolean isDocumentTypeQuery(Query query) {
        if(!(query instanceof AdvancedSearchQueryTerm)) {
            return false;
        }
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
        DocumentField field = term.getField();
        if (DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode()) && term.getCondition().equals(Condition.EQUAL)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether any term value, converted by LuceneQueryBuilder.valueToString, occurs as a
     * substring of the document's indexed type string. A term with no values returns false.
     */
    private boolean matchesDocumentType(AnnotatedPluginDocument document, Query query) {
        if(!(query instanceof AdvancedSearchQueryTerm)) {
            return false;
        }
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
        String docType = DocumentTypeManager.getValueToIndexForDocumentTypeField(document);
        DocumentField field = term.getField();
        Object[] values = term.getValues();
        for (Object value : values) {
            String valueToSearch = LuceneQueryBuilder.valueToString(value, field);
            if(docType.contains(valueToSearch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In browse mode every added document is reported. Otherwise an added document is reported
     * only when the query is a document-type equality query it matches and its folder passes
     * shouldSkip. Because the blast list is null, addResult sends it straight to the callback.
     */
    private RepositoryListener listener = new RepositoryListener() {
        @Override
        public void documentAddedTo(AnnotatedPluginDocument document, DirectoryRepository2 containingFolder) {
            if(isSequenceSearch) {  // if a BLAST is going to be run, make sure not to update results
                return;
            }

            if(!browseOnly) {
                if(shouldSkip(containingFolder)) {
                    return;
                }
                if(!isDocumentTypeQuery(query) || !matchesDocumentType(document, query)) {
                    return;
                }
            }

            addResult(document, null, null);
        }

        @Override
        public void refresh() {
            //not interested here
        }

        @Override
        public void documentChanged(AnnotatedPluginDocument document) {
            // Locks acceptsChanges before finished. retrieve never holds both at once, so keeping
            // this order avoids a deadlock.
            synchronized (acceptsChanges) {
                if(acceptsChanges.get()) {
                    callback.remove(document);
                } else {
                    synchronized (finished) {
                        // Once retrieve has set finished and the callback does not accept changes,
                        // later change notices are dropped.
                        if(!finished.get()) {
                            changedDocuments.add(document);
                        }
                    }
                }
            }
        }

        @Override
        public void documentRemoved(AnnotatedPluginDocument document) {
        }
    };

    /**
     * Skips a folder when it is a subfolder and subfolders are excluded, or when this repository
     * is a folder and the hit lies in deleted items.
     */
    private boolean shouldSkip(DirectoryRepository2 containingFolder) {
        if(!includeSubfolders && containingFolder != repository) {
            return true;
        }
        if(repository.isFolder() && containingFolder.isDeletedItems()) {
            //this is search for which doesnt include anything in deleted items
            return true;
        }
        return false;
    }

    /**
     * Can run only once. Cancellation is raised as DocumentRetrievalCanceledException, and only
     * after the listener and change state have been settled.
     */
    public void retrieve() throws DatabaseServiceException {
        if(retrieved) {
            throw new RuntimeException("already retrieved");
        }
        boolean isCancelled = false;
        retrieved = true;
        applySearchType();

        // A non-null list makes addResult collect documents for BLAST instead of sending them to
        // the callback.
        List<AnnotatedPluginDocument> blastDocuments = isSequenceSearch ? new ArrayList<AnnotatedPluginDocument>() : null;
        String repositoryName = repository.getName();

        RepositoryException exception = null;
        int exceptions = 0;

        // Evaluated after applySearchType, so a similarity search never takes the browse path.
        browseOnly = isBrowseQuery(query);

        if(isSequenceSearch) {
            callback.setMessage("Searching database for sequences to BLAST ...");
        }

        if(browseOnly) {
            String[] ids = repository.listIds(listener, false, includeSubfolders, false);
            callback.setStatus("", ids.length, false, 0, 0, 0);
            int numLoaded = 0;
            for(String id : ids) {
                // progress takes the value before the increment; with 4 ids it runs 0, 0.25, 0.5
                // and 0.75, while the message reads "Loaded 1 of 4" for the first id.
                int progress = numLoaded++;
                boolean cancelled = callback.setProgress(progress/((double)ids.length));
                if(cancelled) {
                    isCancelled = true;
                    break;
                }
                callback.setMessage("Loaded " + numLoaded + " of " + ids.length + " documents");
                if(repository.isShutDown()) {
                    break;
                }
                try {
                    AnnotatedPluginDocument doc = repository.openChild(id);
                    if(doc != null) {
                        if(addResult(doc, blastDocuments, null)) {
                            isCancelled = true;
                            break;
                        }
                        callback.setStatus("", ids.length, false, 0, 0, 0);
                    }
                } catch(RepositoryException e) {
                    e.printStackTrace();
                    exception = e;
                    exceptions++;
                }
            }
        }else {
            // The listener is registered before the index is queried, so documents added from then
            // on can reach documentAddedTo.
            if(includeSubfolders) {
                repository.addFolderListener(listener);
            } else {
                repository.addRepositoryListener(listener, false);
            }

            // Built from the same query as the search and reported as the final status after the
            // loop, but only when it is non-empty.
            String advancedWarning = repository.getSearchIndex().buildSearchWarning(query);
            List<DirectoryRepository.SearchHit> ids = repository.getSearchIndex().search(repository, query);

            for(DirectoryRepository.SearchHit searchHit : ids) {
                if(repository.isShutDown()) {
                    break;
                }
                // Exclusion is checked against the URN mapped from the index id, not against the
                // raw id.
                URN id = repository.getUrnForId(searchHit.id);
                if(urnsToExclude.contains(id)) {
                    continue;
                }

                // Resolves the folder recorded in the index for this hit; null means it is outside
                // this repository or could not be opened.
                DirectoryRepository2 folder = findRepository(searchHit.location, repositoryName);
                if(folder == null) {
                    continue;
                }

                if(shouldSkip(folder)) {
                    continue;
                }

                AnnotatedPluginDocument document;
                try {
                    document = repository.openChild(searchHit.id);
                } catch (RepositoryException e) {
                    //don't bother logging
                    continue;
                }

                if(document == null) {
                    continue;
                }
                // Skips documents that are not in a local database, and documents now held by a
                // different folder than the one the index recorded.
                DatabaseService database = document.getDatabase();
                if(!(database instanceof LocalDatabaseService)) {
                    continue;
                }
                if(((LocalDatabaseService) database).getRepository() != folder) {
                    Logs.temp("Document " + document.getName() + " has moved since it was indexed. Excluding from results");
                    continue;
                }

                Map<String, Object> searchMetaData = new HashMap<String, Object>();
                searchMetaData.put(scoreField.getCode(), new Percentage(searchHit.score()*100));
                boolean cancelled = addResult(document, blastDocuments, searchMetaData);
                if(cancelled) {
                    isCancelled = true;
                    break;
                }
                else if(isSequenceSearch && blastDocuments != null) {
                    cancelled = callback.setMessage("Searching database for sequences to BLAST - Found " + StringUtilities.commaFormat(blastDocuments.size()) + " ...");
                    if(cancelled) {
                        isCancelled = true;
                        break;
                    }
                }
            }
            if(advancedWarning.length() > 0) {
                callback.setFinalStatus(advancedWarning, true);
            }
        }

        // Only the browse branch sets exception. When any document failed, the warning carries the
        // last failure's message and BLAST is skipped.
        if(exception != null) {
            String warning = "Failed to load " + exceptions + " documents in folder. Reason = ";
            warning += exception.getMessage();
            Logs.warning(warning);
            callback.issueWarning(warning, "");
        } else if(!isCancelled) {
            if(isSequenceSearch) {
                isCancelled = runBlast(blastDocuments);
            }
        }

        // Called by the callback when it stops wanting updates: disables change handling and
        // detaches the listener.
        SimpleListener changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                synchronized (acceptsChanges) {
                    acceptsChanges.set(false);
                    repository.removeListener(listener);
                }
            }
        };
        // Later changes are accepted only if the search was not cancelled and the callback agrees.
        // Otherwise the listener is detached now.
        synchronized (acceptsChanges) {
            boolean accepts = !isCancelled && callback.acceptsChangesAfterRetrieveCompletes(changeListener);
            acceptsChanges.set(accepts);
            if(!accepts) {
                repository.removeListener(listener);
            }
        }
        // finished is set exactly once, here, and afterwards documentChanged queues nothing more.
        // The queued changes are copied under the lock and removed from the callback outside it.
        List<AnnotatedPluginDocument> copy = new ArrayList<AnnotatedPluginDocument>();
        synchronized (finished) {
            if(!finished.getAndSet(true)) {
                if(acceptsChanges.get()) {
                    copy.addAll(changedDocuments);
                }
            }
        }
        for(AnnotatedPluginDocument doc : copy) {
            callback.remove(doc);
        }

        if(isCancelled) {
            throw new DocumentRetrievalCanceledException();
        }
	}

    /**
     * A query counts as a browse when it is marked as one, when it is a basic query with empty
     * text, or when it is an advanced CONTAINS term on the ALL field with a single empty value.
     */
    private static boolean isBrowseQuery(Query query) {
        if(query.isBrowse()) {
            return true;
        }
        if(query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length() == 0;
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            if(!term.getField().equals(DocumentField.ALL)) {
                return false;
            }
            if(term.getValues().length != 1) {
                return false;
            }
            if(!(term.getValues()[0].toString().length() == 0)) {
                return false;
            }
            if(!term.getCondition().equals(Condition.CONTAINS)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when callback.add returns true, which callers treat as cancellation. A
     * null document, or one whose folder cannot be found, is skipped and returns false.
     */
    private boolean addResult(AnnotatedPluginDocument document, List<AnnotatedPluginDocument> blastDocuments, Map<String, Object> searchMetaData) {
        if(document == null) {
            return false;
        }
        if(searchMetaData == null) {
            searchMetaData = new HashMap<String, Object>();
        }

        DirectoryRepository2 folderForChild = (DirectoryRepository2)repository.getFolderForUrn(document.getURN());
        if(folderForChild == null) {
            return false;
        }

        // Makes the folder path relative; for example, repository "Local/Projects" and folder
        // "Local/Projects/A/B" give "A/B", and the repository itself gives "". A name without the
        // prefix is kept whole.
        if(hasSearchResults) {
            String currentRepositoryPart = repository.getName();
            String actualRepositoryPart = folderForChild.getName();
            if(actualRepositoryPart.startsWith(currentRepositoryPart)) {
                int length = currentRepositoryPart.length();
                if(length < actualRepositoryPart.length()) {
                    if(actualRepositoryPart.charAt(length) == '/') {
                        length++;
                    }
                }
                actualRepositoryPart = actualRepositoryPart.substring(length);
            }
            searchMetaData.put(DirectoryRepository2.folderField.getCode(), actualRepositoryPart);
        }

        // Folder-view properties are merged only for documents directly in this repository, and
        // they never overwrite keys already set, such as the score, folder or E value.
        if(blastDocuments == null) {
            if(folderForChild == repository) {
                FolderViewDocument folderViewDocument = folderForChild.getFolderView();
                if(folderViewDocument != null) {
                    Map<String, Object> values = folderViewDocument.getFolderView().getPropertiesForDocument(document.getURN());

                    if(values != null) {
                        for (Map.Entry<String, Object> entry : values.entrySet()) {
                            if(!searchMetaData.containsKey(entry.getKey())) {
                                searchMetaData.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
            // The adjuster sees the merged metadata before the callback receives it.
            propertiesAdjuster.adjustProperties(document, searchMetaData);
            if(callback.add(document, searchMetaData)) {
                return true;
            }
        } else {
            blastDocuments.add(document);
        }
        return false;
    }

    /**
     * Strips the current repository name and one leading slash from the path, so
     * "Local/Projects/A" under "Local/Projects" opens child "A". An empty remainder means this
     * repository, and a failure to open returns null.
     */
    private DirectoryRepository2 findRepository(String repositoryString, String currentRepository) {
        if(!repositoryString.startsWith(currentRepository)) {
            return null;
        }
        repositoryString = repositoryString.substring(currentRepository.length());
        if(repositoryString.length() > 0 && repositoryString.charAt(0) == '/') {
            repositoryString = repositoryString.substring(1);
        }
        if(repositoryString.length() == 0) {
            return repository;
        } else {
            try {
                return (DirectoryRepository2)((Repository)repository).openChildRepository(repositoryString);
            } catch (RepositoryException e) {
                return null;
            }
        }
    }

    /**
     * Runs the BLAST if this search was a local BLAST search
     *
     * @param blastDocuments The documents to search
     * @return Whether the user cancelled the search
     */
    private boolean runBlast(List<AnnotatedPluginDocument> blastDocuments) throws DatabaseServiceException {
        // Word length is the query length capped at 11 for nucleotides and at 3 for protein, with
        // at least 1. The nucleotide threshold for word length 3 or more is 5*(w-1)+4, so 54 for
        // w=11; shorter words give 5*w. The protein thresholds end up 3, 6 and 15 for word lengths
        // 1, 2 and 3.
        String queryText = searchText;
        WordMapper wordMapper;
        Scores scores;
        float threshold;
        boolean isNucl = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        int queryLength = Math.max(queryText.length(), 1);
        if (isNucl) {
            int wordLength = Math.min(queryLength, 11);
            wordMapper = WordMapper.nucleotideMapper(wordLength);
            int matchScore = 5;
            int mismatchScore = -4;
            scores = new NucleotideScores(matchScore, mismatchScore);
            if (wordLength >= 3) {
                threshold = (matchScore * (wordLength - 1)) - mismatchScore;
            } else {
                threshold = matchScore * wordLength;
            }
        } else {
            int wordLength = Math.min(queryLength, 3);
            wordMapper = WordMapper.proteinMapper(wordLength);
            scores = ScoresFactory.generateScores("Blosum62");
            threshold = wordLength * 5;
            if (wordLength == 1) {
                threshold = 3;
            }
            if (wordLength == 2) {
                threshold = 6;
            }
            if (wordLength == 3) {
                threshold = 15;
            }
        }
        // Each result records its index in blastDocuments, so the document can still be found
        // after the results are sorted.
        int nSeqs = blastDocuments.size();
        List<GeneiousBlast.BlastResult> blastResults = new ArrayList<GeneiousBlast.BlastResult>();

        GeneiousBlast blastEngine;
        try {
            blastEngine = new GeneiousBlast(wordMapper, scores, queryText, threshold);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        // Sums the lengths of every scanned sequence, hit or not. Because every E value uses this
        // total, they are computed only after the whole scan.
        long searchSpace = 0;

        for (int i = 0; i < nSeqs; i++) {
            // For example, i=2 of 8 reads "BLAST document 3 of 8 (25% complete)".
            String progressMessage = String.format("BLAST document %,d of %,d (%d%% complete)", i + 1, nSeqs, (int)(100.0 * i / nSeqs));
            boolean isCancelled = callback.setStatus(progressMessage, -1, false, -1, -1 , -1);
            if(isCancelled) {
                return true;
            }
            AnnotatedPluginDocument document = blastDocuments.get(i);
            SequenceDocument seqToBlast = (SequenceDocument) document.getDocumentOrThrow(DatabaseServiceException.class);
            CharSequence seq = seqToBlast.getCharSequence();

            searchSpace += seq.length();
            GeneiousBlast.BlastResult result;
            try {
                result = blastEngine.scoreSequence(seq);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
            if (result != null) {
                blastResults.add(result);
                result.sequenceID = i;
            }
        }
        String sortingMsg = "Sorting " + blastResults.size() + " results";
        boolean isCancelled = callback.setStatus(sortingMsg, -1, false, -1, -1 , -1);
        if(isCancelled) {
            return true;
        }
        Collections.sort(blastResults);
        for (GeneiousBlast.BlastResult result : blastResults) {
            AnnotatedPluginDocument document = blastDocuments.get(result.sequenceID);
            // Uses the raw query text length, not the clamped queryLength.
            double evalue = computeEValue(result.score, queryText.length(), searchSpace);
            EValue eField = new EValue(evalue, 2);
            Map<String, Object> results = new HashMap<String, Object>();
            results.put(SearchTask.eValueField.getCode(), eField);
            // With a null list, addResult sends the hit to the callback with its E value, merging
            // folder-view properties where they apply.
            boolean stop = addResult(document, null, results);
            if(stop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes K*m*n*e^(-K*S) with K=1; for example, score 10, length 20 and search space 1000
     * give 20000*e^-10, about 0.91.
     */
    private double computeEValue(double score, int length, long searchSpace) {

            double K=1;

            return K * length * searchSpace * Math.exp(-1*K * score);
    }

}
