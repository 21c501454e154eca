/*
 * Runs a BLAST-style similarity search over documents held in memory and reports hits to a
 * RetrieveCallback. parseQuery decides from the query's searchType option whether a similarity
 * search is wanted and with which alphabet, createSearchQuery builds a document-type query for
 * that alphabet, and documents are supplied through addDocument. runSearch then scores each
 * collected sequence, sorts the hits and passes each to the callback with an E value, returning
 * true as soon as the callback asks it to stop.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

final class LocalBlastSearch {
    /**
     * Its code is the key under which each hit's EValue goes into the field map given to the
     * adjuster and callback.
     */
    public final static DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    private RetrieveCallback callback;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    /**
     * Set only by parseQuery, and only for a non-text search; runSearch needs searchText, so it
     * must not run while this is false.
     */
    boolean hasSearch = false;
    private List<AnnotatedPluginDocument> documents;

    public LocalBlastSearch(final RetrieveCallback callback){
        this.callback = callback;
        documents = new ArrayList<AnnotatedPluginDocument>();
    }

    protected void parseQuery(Query originalQuery) {
        // A missing searchType or "Text Search" leaves alphabet, searchText and hasSearch
        // untouched; any other value except "Nucleotide Similarity Search" selects protein. The
        // query must then be a BasicSearchQuery, or the cast fails.
        if(originalQuery.getExtendedOptionValue("searchType") == null || originalQuery.getExtendedOptionValue("searchType").equals("Text Search")) {
            return;
        }
        alphabet = originalQuery.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ?
                SequenceDocument.Alphabet.NUCLEOTIDE :
                SequenceDocument.Alphabet.PROTEIN;
        searchText = ((BasicSearchQuery)originalQuery).getSearchText();
        hasSearch = true;
    }

    protected boolean runSearch(final WritableDatabaseService.SearchResultPropertiesAdjuster adjuster) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = documents;
        String searchText = this.searchText;

        List<GeneiousBlast.BlastResult> results = new ArrayList<GeneiousBlast.BlastResult>();
        boolean nucleotide = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);

        // Word length is the query length, at least 1, then capped per alphabet: a 20-base
        // nucleotide query uses words of 11, a 2-residue protein query words of 2.
        int wordlen = Math.max(searchText.length(),1);
        WordMapper wordMapper;
        Scores scores;
        float replicateThreshold;

        if(nucleotide) {
			wordlen = Math.min(wordlen,11);
			wordMapper = WordMapper.nucleotideMapper(wordlen);
            int match = 5;
            int mismatch = -4;
            scores = new NucleotideScores(match, mismatch);
            // For words of 3 or more the threshold is match*(wordlen-1) minus the mismatch, so
            // wordlen 11 gives 5*10+4 = 54; shorter words use match*wordlen, so wordlen 2 gives
            // 10.
            replicateThreshold =
                    (float)
                            ((wordlen >= 3) ?
                                (match * (wordlen - 1)) - mismatch :
                                match * wordlen);
		} else {
            wordlen = Math.min(wordlen, 3);
            wordMapper = WordMapper.proteinMapper(wordlen);
            scores = ScoresFactory.generateScores("Blosum62");

            // pick a replication threshold val
            replicateThreshold = 5 * wordlen;
            // wordlen is always 1 to 3 here, so these checks give thresholds 3, 6 and 15.
            if(wordlen==1){
                replicateThreshold = 3;
            }
            if(wordlen==2) replicateThreshold = 6;
            if(wordlen==3) replicateThreshold = 15;
        }


        // Build the query
        GeneiousBlast blast = new GeneiousBlast(wordMapper, scores, searchText, replicateThreshold);

        final int numSequences = docs.size();
        long dbLength = 0;

        for (int i = 0; i < numSequences; i++) {
            // The percent is computed before document i is scored, so with 4 documents the updates
            // read 0, 25, 50 and 75; a true return from setStatus ends the search.
            String status = "Blasting " + docs.size() + " documents "
                    + (int)(i * 100.0 / numSequences) + "%";
            if(callback.setStatus(status,
                -1,
                false,
                -1,
                -1,
                -1)) {
                return true;
            }

            AnnotatedPluginDocument document = docs.get(i);
            SequenceDocument doc = (SequenceDocument) document.getDocumentOrNull();

            // Documents whose content cannot be loaded are skipped and add nothing to the database
            // length used for E values.
            if(doc!=null){
                String sequence = doc.getSequenceString();
                dbLength += sequence.length();
                GeneiousBlast.BlastResult result = blast.scoreSequence(sequence);

                if (result != null) {
                    results.add(result);
                    // Records the document's index so the hit can be matched back to its document
                    // after sorting reorders the results.
                    result.sequenceID = i;
                }
            }
        }

        String status = "Sorting " + results.size() + " results";
        if(callback.setStatus(status,
            -1,
            false,
            -1,
            -1,
            -1)) {
            return true;
        }

        // sort the hits

        Collections.sort(results);

        // Hits are delivered in the order given by BlastResult's own comparison; a true return
        // from add stops delivery, leaving later hits unsent.
        for(GeneiousBlast.BlastResult result : results){
            AnnotatedPluginDocument document = docs.get(result.sequenceID);
            double eValue = computeEValue(result.score, searchText.length(), dbLength);
            EValue ev = new EValue(eValue, 2);
            Map<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put(eValueField.getCode(), ev);
            adjuster.adjustProperties(document, fieldValues);
            if(callback.add(document, fieldValues)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Query length times total scanned length times e to the minus score: a 10-residue query, 1000
     * scanned residues and score 5 give 10*1000*e^-5, about 67.4.
     */
    private double computeEValue(double alignmentScore, int searchStringLength, long databaseLength) {
        return 1.0 * searchStringLength * databaseLength * Math.exp(-1.0 * alignmentScore);
    }

    public void addDocument(AnnotatedPluginDocument doc) {
        documents.add(doc);
    }

    /**
     * Only the includeSubfolders option is carried over, even when its value is null; if
     * parseQuery set no alphabet, the query asks for amino acid sequences.
     */
    public Query createSearchQuery(Query originalQuery) {
        String inc = "includeSubfolders";
        Object incSubfolders = originalQuery.getExtendedOptionValue(inc);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(inc, incSubfolders);

        String rightType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
        return Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{rightType}, map);
    }
}
