/*
 * Runs one search or browse over a directory repository and streams the matching documents to a
 * RetrieveCallback. retrieve() may run only once. It first turns a similarity search option into a
 * query for every nucleotide or amino acid document. It then either walks the search index hits
 * (text search) or loads every listed document id (browse), passing each through addDocument. In
 * similarity mode the documents are buffered in memory, and blastDocuments scores them and
 * forwards the hits in sorted order with an E value. The documentListener is handed to the
 * repository in both branches, so later additions and removals can reach the callback after
 * retrieval.
 */
package com.nordedex.plugins.local;

import com.nordedex.blast.BlastDatabase;
import com.nordedex.blast.BlastQuery;
import com.nordedex.blast.BlastResult;
import com.nordedex.blast.WordMapper;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.repository.RepositoryDocumentListener;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import org.virion.jam.util.SimpleListener;

public class DirectoryRepositoryRetriever {
    /**
     * Custom column under which blastDocuments stores each hit's EValue, in the extended option
     * map passed to the callback.
     */
    public static final DocumentField eValueField =
            DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    private DirectoryRepository repository;
    private Query query;
    private RetrieveCallback callback;
    private ExtendedDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;
    /**
     * Set by prepareSimilarityQuery to hold the alphabet and the original search text after query
     * has been replaced; read only by blastDocuments.
     */
    private SearchQuery.SimilarityQuery similarityQuery = null;
    private boolean similaritySearch = false;
    /**
     * URNs the caller already has; only the text search loop consults this set, the browse branch
     * does not.
     */
    private Set urnsToSkip = new HashSet();
    private boolean includeOtherRepositories;
    private boolean retrieved = false;
    /**
     * Assigned in retrieve and read by the listener, so newly added documents are pushed to the
     * callback only for plain browses.
     */
    private boolean browseOnly;
    private boolean showLocation;

    /**
     * Leaves query untouched when searchType is absent or "Text Search". Otherwise it keeps the
     * search text as a sequence in similarityQuery and swaps query for documentclass EQUAL
     * "Nucleotide Sequence" or "Amino Acid Sequence", carrying only includeSubfolders. Any other
     * searchType value is treated as protein, and the cast requires a BasicSearchQuery in that
     * case.
     */
    private void prepareSimilarityQuery() {
        if (query.getExtendedOptionValue("searchType") == null || query.getExtendedOptionValue("searchType").equals("Text Search")) {
            return;
        }
        SequenceDocument.Alphabet alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        similarityQuery = SearchQuery.Utils.createSimilarityQuery(alphabet, ((BasicSearchQuery) query).getSearchText(), new HashMap());
        Map extendedOptionValues = new HashMap();
        extendedOptionValues.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
        String type = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
        Field oField = new Field("", "", "documentclass", String.class);
        oField.setEnumeratedType(true, new String[]{"enum"});
        query = SearchQuery.Utils.createQuery(oField, Condition.EQUAL, new Object[]{type}, extendedOptionValues);
        similaritySearch = true;
    }

    /**
     * urnsToSkip must be non-null because it is iterated directly. includeOtherRepositories and
     * showLocation are taken from the caller's query before prepareSimilarityQuery can replace it.
     */
    public DirectoryRepositoryRetriever(DirectoryRepository repository, Query query, RetrieveCallback callback, URN[] urnsToSkip, ExtendedDatabaseService.SearchResultPropertiesAdjuster oPropertiesAdjuster) {
        this.repository = repository;
        this.query = query;
        this.callback = callback;
        this.propertiesAdjuster = oPropertiesAdjuster;
        for (URN u : urnsToSkip) {
            this.urnsToSkip.add(u);
        }
        this.includeOtherRepositories = DirectoryRepository.includeSubfolders(query);
        this.showLocation = repository.showLocation(query);
    }

    /**
     * False until retrieve finishes; afterwards true only when the callback agreed to take later
     * changes, and it gates the forwarding of removals.
     */
    private boolean acceptsChanges;
    private RepositoryDocumentListener documentListener = new RepositoryDocumentListener() {
        public void documentAdded(AnnotatedDocument document) {
            //when a document is added to a repository, if we are doing a browse only, simply add it to the list
            if (!similaritySearch && browseOnly) {
                // Null list means the document goes straight to the callback, independent of
                // acceptsChanges.
                addDocument(document, null, null);
            }
        }

        public void documentRemoved(AnnotatedDocument document) {
            if (acceptsChanges) {
                callback.remove(document);
            }
        }

        public void documentChanged(AnnotatedDocument document) {
        }

        public void allDocumentsRemoved() {
            //can't do nice optimised removing when all documents removed
        }
    };

    /**
     * Returns ABORTED when the callback asks to stop while documents are added or blasted,
     * otherwise SUCCESS. Load failures in browse mode only produce a warning. A second call throws
     * RuntimeException.
     */
    public DatabaseService.RetrieveStatus retrieve() throws DocumentRetrieverException {
        if (retrieved) {
            throw new RuntimeException("already retrieved");
        }
        retrieved = true;
        boolean retrieveAborted = false;
        prepareSimilarityQuery();
        DocumentList documentList = null;
        if (similaritySearch) {
            // In similarity mode documents are collected here instead of sent. When this stays
            // null, addDocument delivers them to the callback directly.
            documentList = new MemoryDocumentList();
        }
        String folderName = repository.getNameAndPath();
        RepositoryException exception = null;
        int failedCount = 0;
        // A BasicSearchQuery with empty search text is treated the same as a browse.
        browseOnly = query.isBrowse() || (query instanceof BasicSearchQuery && ((BasicSearchQuery) query).getSearchText().length() == 0);
        //if the query is a browse or contains no search text, then we are doing a retrieve all
        if (!browseOnly) {
            // Registered before searching so that removals can be forwarded once acceptsChanges
            // becomes true.
            repository.addDocumentListener(documentListener, false);
            List<SearchResult> searchResults = repository.getSearchIndex().search(repository, query);
            for (SearchResult sResult : searchResults) {
                URN urn = repository.getDocumentURN(sResult.documentId);
                if (urnsToSkip.contains(urn)) {
                    continue;
                }
                // findRepository returns null for hits outside this folder's path, which drops
                // them. Hits in child folders are kept only when subfolders are included.
                DirectoryRepository thisRepository = findRepository(sResult.location, folderName);
                if (thisRepository != null && (includeOtherRepositories || thisRepository == repository)) {
                    AnnotatedDocument document;
                    try {
                        document = repository.loadDocument(sResult.documentId);
                    } catch (RepositoryException e) {
                        // Documents that fail to load are skipped silently here, unlike the browse
                        // branch, which counts them.
                        continue;
                    }
                    retrieveAborted = addDocument(document, documentList, null);
                    if (retrieveAborted) {
                        break;
                    }
                }
            }
        } else {
            // Lists document ids, passing along the listener and the subfolder flag; each id is
            // then loaded individually.
            String[] subFolders = repository.getDocumentIds(documentListener, false, includeOtherRepositories, null);
            callback.setStatus("", subFolders.length, false, 0, 0, 0);
            for (int i = 0; i < subFolders.length; i++) {
                try {
                    AnnotatedDocument document = repository.loadDocument(subFolders[i]);
                    // Null documents are skipped without counting as failures.
                    if (document != null) {
                        retrieveAborted = addDocument(document, documentList, null);
                        if (retrieveAborted) {
                            break;
                        }
                        callback.setStatus("", subFolders.length, false, 0, 0, 0);
                    }
                } catch (RepositoryException ex) {
                    // Loading continues after a failure; only the last exception's message is
                    // kept. For example, three failures give "Failed to load 3 documents in
                    // folder. Reason = " followed by that message.
                    ex.printStackTrace();
                    exception = ex;
                    failedCount++;
                }
            }
        }
        if (exception != null) {
            String warning = "Failed to load " + failedCount + " documents in folder. Reason = "; 
            warning += exception.getMessage();
            callback.issueWarning(warning, "");
        } else {
           // Blasting runs only when no load failure was recorded and nothing was aborted, so one
           // failed load in a similarity browse skips scoring entirely.
           if (!retrieveAborted && similaritySearch) {
                retrieveAborted = blastDocuments(documentList);
            }
        }
        // The short-circuit means the callback is not consulted after an abort. The SimpleListener
        // lets the callback later withdraw, which clears the flag and detaches the listener.
        acceptsChanges = !retrieveAborted && callback.acceptsChangesAfterRetrieveCompletes(new SimpleListener() {
            public void objectChanged() {
                acceptsChanges = false;
                repository.removeDocumentListener(documentListener);
            }
        });
        if (!acceptsChanges) {
            repository.removeDocumentListener(documentListener);
        }
        return retrieveAborted ? DatabaseService.RetrieveStatus.ABORTED : DatabaseService.RetrieveStatus.SUCCESS;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * @param document          can be null
     * @param documentList      used for a similarity search
     * @param extendedOptionMap can be null
     * @return true if retrieve is aborted, false otherwise
     */
    private boolean addDocument(AnnotatedDocument document, DocumentList documentList, Map extendedOptionMap) {
        // A null document counts as "not aborted" so callers keep going.
        if (document == null) {
            return false;
        }
        if (extendedOptionMap == null) {
            extendedOptionMap = new HashMap();
        }
        // Strips this folder's path and one following slash. For example, folder "Local/Proj" and
        // location "Local/Proj/Sub/A" give offset 10, then 11, yielding "Sub/A". A document
        // directly in the folder gets "". A location that does not start with the folder path is
        // kept whole.
        if (showLocation) {
            String folderName = repository.getNameAndPath();
            String documentLocation = repository.getDocumentLocation(document.getURN()).getNameAndPath();
            if (documentLocation.startsWith(folderName)) {
                int offset = folderName.length();
                if (offset < documentLocation.length() && documentLocation.charAt(offset) == '/') {
                    offset += 1;
                }
                documentLocation = documentLocation.substring(offset);
            }
            extendedOptionMap.put(DirectoryRepository.LOCATION_FIELD.getCode(), documentLocation);
        }
        // Without a list, the adjuster runs and then the callback; ABORT sets the final status
        // "Cancelled". With a list, the document is only buffered and extendedOptionMap is
        // discarded.
        if (documentList == null) {
            propertiesAdjuster.adjustProperties(document, extendedOptionMap);
            if (callback.add(document, extendedOptionMap) == RetrieveCallback.Action.ABORT) {
                callback.setFinalStatus("Cancelled", false);
                return true;
            }
        } else {
            documentList.add(document);
        }
        return false;
    }

    /**
     * Example: prefix "Local/Proj" and name "Local/Proj/Sub" give "Sub", which is looked up as a
     * child. An empty remainder means this repository. A name outside the prefix, or a failed
     * lookup, gives null.
     */
    private DirectoryRepository findRepository(String name, String prefix) {
        if (!name.startsWith(prefix)) {
            return null;
        }
        String childName = name.substring(prefix.length());
        if (childName.length() > 0 && childName.charAt(0) == '/') {
            childName = childName.substring(1);
        }
        if (childName.length() == 0) {
            return repository;
        }
        //child repository is always a DirectoryRepository
        try {
            return (DirectoryRepository) repository.getChildRepository(childName);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Scores every buffered sequence against the search text and keeps non-null results tagged
     * with their list index. It sorts them and sends each document with its E value. Returns true
     * as soon as any status update or add is aborted.
     */
    private boolean blastDocuments(DocumentList documentList) {
        BlastDatabase db = new BlastDatabase();
        String queryString = (String) similarityQuery.getValues()[0];
        float xDrop = 0.5F;
        boolean nucleotide = similarityQuery.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Keeps the word size at least 1 when the search text is empty.
        int queryLength = Math.max(queryString.length(), 1);

        WordMapper mapper;
        Scores score;
        float cutoff;
        if (nucleotide) {
            int wordSize = Math.min(queryLength, 11);
            mapper = WordMapper.createNucleotideMapper(wordSize);
            int match = 5;
            int mismatch = -4;
            score = new NucleotideScores(match, mismatch);
            // Nucleotide word size is capped at 11. For wordSize 11 the cutoff is 5*10+4 = 54; for
            // wordSize 2 it is 5*2 = 10.
            cutoff = wordSize >= 3 ? match * (wordSize - 1) - mismatch : match * wordSize;
        } else {
            int wordSize = Math.min(queryLength, 3);
            mapper = WordMapper.createProteinMapper(wordSize);
            score = ScoresFactory.generateScores("Blosum62");
            // With Blosum62, word sizes 1, 2 and 3 end with cutoffs 3, 6 and 15.
            cutoff = wordSize * 5;
            if (wordSize == 1) cutoff = 3;
            if (wordSize == 2) cutoff = 6;
            if (wordSize == 3) cutoff = 15;
        }

        // This local BlastQuery shadows the query field inside this method.
        BlastQuery query = new BlastQuery(queryString, score, xDrop, cutoff);

        db.setMapper(mapper);
        int n = documentList.size();

        ArrayList<BlastResult> details = new ArrayList<BlastResult>();
        db.setQuery(query);
        long databaseLengthInBp = 0;
        for (int i = 0; i < n; i++) {
            // Integer-truncated progress. For example, n = 4 and i = 1 gives "25%".
            String statusString = "Blasting " + n + " documents " + (int) (100.0 * i / (double) n) + "%";
            if (callback.setStatus(statusString, -1, false, -1, -1, -1) == RetrieveCallback.Action.ABORT) {
                return true;
            }
            // The cast throws ClassCastException if a buffered document is not a SequenceDocument.
            SequenceDocument sequenceDocument = (SequenceDocument) ((AnnotatedDocument) documentList.get(i)).getDocument();
            // todo: do we need to check the alphabet here?
            String sequence = sequenceDocument.getSequenceString();
            // Sums the lengths of every scanned sequence, hits or not, and this total feeds every
            // E value.
            databaseLengthInBp += sequence.length();
            BlastResult detail = db.search(sequence);
            if (detail != null) {
                details.add(detail);
                // Records the list position so each sorted result can be mapped back to its
                // document.
                detail.index = i;
            }
        }

        if (callback.setStatus("Sorting " + details.size() + " results", -1, false, -1, -1, -1) == RetrieveCallback.Action.ABORT) {
            return true;
        }

        // Uses BlastResult's natural ordering, so documents reach the callback in that order
        // rather than list order.
        Collections.sort(details);

        for (BlastResult detail : details) {
            int i = detail.index;
            AnnotatedDocument document = (AnnotatedDocument) documentList.get(i);
            // Uses the raw query length, so empty search text yields an E value of 0.
            double e = calculateEValue(detail.score, queryString.length(), databaseLengthInBp);
            EValue oEValue = new EValue(e, 2);
            Map eValueMap = new HashMap();
            eValueMap.put(DirectoryRepositoryRetriever.eValueField.getCode(), oEValue);

            boolean retrieveAborted = addDocument(document, null, eValueMap);
            if (retrieveAborted) {
                return true;
            }
        }

        return false;
    }

    /**
     * E = queryLength * databaseLength * exp(-score). For example, 10 * 1000 * e^-5 is about 67.4.
     */
    private double calculateEValue(double score, int queryLength, long databaseLength) {
        return 1.0 * queryLength * databaseLength * Math.exp(-1.0 * score);
    }

}
