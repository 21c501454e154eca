/*
 * Runs a BLAST-style similarity search of one query sequence against a list of gathered sequence
 * documents and reports each hit with an E value. applyQuery reads the search type and text from a
 * query, addDocument fills the subject list, and createFilterQuery builds a document-type query
 * that matches the chosen alphabet. runSearch needs applyQuery to have stored search text first.
 * It scans every document, sorts the hits, and passes each one through the adjuster to the
 * callback. The callback's status and add calls return true on cancel, and the search then stops.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.blast.GeneiousBlast;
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

final class BlastDocumentSearch {
    /**
     * Key under which runSearch stores each hit's EValue in the property map passed to the
     * callback.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    private RetrieveCallback callback;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    /**
     * Set only by applyQuery, and only when a similarity search type was requested.
     */
    boolean searchEnabled = false;
    private List<AnnotatedPluginDocument> documents;

    public BlastDocumentSearch(RetrieveCallback callback) {
        this.callback = callback;
        this.documents = new ArrayList<AnnotatedPluginDocument>();
    }

    protected void applyQuery(Query query) {
        // A missing search type or "Text Search" leaves all state unchanged, so the search stays
        // disabled.
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            // Only "Nucleotide Similarity Search" picks nucleotides; any other non-text type falls
            // through to protein.
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ?
                    SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery) query).getSearchText();
            searchEnabled = true;
        }
    }

    /**
     * @param adjuster the adjuster to build relevant fields.  This adjuster's
     *                 {@link WritableDatabaseService.SearchResultPropertiesAdjuster#adjustProperties(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, Map)} should never be
     *                 called without the adjusted map being passed to the {@link RetrieveCallback}.
     * @return <code>true</code> if the search was cancelled.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    protected boolean runSearch(WritableDatabaseService.SearchResultPropertiesAdjuster adjuster) throws DocumentOperationException {
        String query = searchText;
        boolean isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;

        int wordSize;
        float searchThreshold;
        Scores scores;
        com.nordedex.blast.BlastOptions params;
        // Clamped to at least 1 so the word size derived below is never 0, even for empty search
        // text.
        int queryLength = Math.max(query.length(), 1);  //never 0
        if (isNucleotide) {
            // Word size is 11 unless the query is shorter; for example, a 7-letter query gives
            // word size 7.
            wordSize = Math.min(queryLength, 11);
            params = com.nordedex.blast.BlastOptions.forNucleotide(wordSize);
            int match = 5;
            int mismatch = -4;

            scores = new NucleotideScores(match, mismatch);
            // Worked numbers: word size 11 gives 10*5+4 = 54; word size 2 gives 2*5 = 10.
            searchThreshold = (wordSize >= 3) ? ((wordSize - 1) * match - mismatch) : (wordSize * match);  //this insures that if the split query is found in the split then it produces a hits
        } else {
            wordSize = Math.min(queryLength, 3);
            params = com.nordedex.blast.BlastOptions.forProtein(wordSize);
            scores = ScoresFactory.generateScores("Blosum62");
            // Word size here is always 1 to 3, so one of the three overrides below always replaces
            // this default.
            searchThreshold = wordSize * 5;
            if (wordSize == 1) searchThreshold = 3;
            if (wordSize == 2) searchThreshold = 6;
            if (wordSize == 3) searchThreshold = 15;
        }

        GeneiousBlast blast = new GeneiousBlast(params, scores, query, searchThreshold);
        int total = documents.size();
        List<GeneiousBlast.SearchResult> results = new ArrayList<GeneiousBlast.SearchResult>();
        long subjectDatabaseLength = 0;
        for (int i = 0; i < total; i++) {
            // For example, i = 3 of total = 4 reports 75%.
            double percentDone = (i * 100.0) / total;
            //noinspection StringConcatenationMissingWhitespace
            String message = "Blasting " + total + " documents " + ((int) percentDone) + "%";
            // A true return means the user cancelled, and runSearch reports that by returning
            // true.
            if(callback.setStatus(message, -1, false, -1, -1, -1)) {
                return true;
            }
            AnnotatedPluginDocument apd = documents.get(i);
            SequenceDocument doc = (SequenceDocument) apd.getDocumentOrNull();
            if (doc != null) {
                String sequence = doc.getSequenceString();
                // Summed over every loaded sequence, hit or not, to give the database length n for
                // the E value.
                subjectDatabaseLength += sequence.length();
                GeneiousBlast.SearchResult searchResult = blast.search(sequence);
                if (searchResult != null) {
                    results.add(searchResult);
                    // Records the document's position so the hit can be mapped back to its
                    // document after sorting reorders the list.
                    searchResult.index = i;
                }
            }
        }
        if(callback.setStatus("Sorting "+results.size()+" results", -1, false, -1, -1, -1)) {
            return true;
        }
        // Orders hits by GeneiousBlast.SearchResult's own ordering before they are reported.
        Collections.sort(results);
        for (GeneiousBlast.SearchResult result : results) {
            AnnotatedPluginDocument document = documents.get(result.index);
            double rawBitValue = result.score;
            // For example, a 20-letter query against 1000 subject letters with score 10 gives
            // 20*1000*e^-10 ≈ 0.908.
            double eValue = computeEValue(rawBitValue, query.length(), subjectDatabaseLength);
            EValue eValueObj = new EValue(eValue, 2);

            // A fresh map per document, so the adjuster's changes for one hit do not carry into
            // the next.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(eValueField.getCode(), eValueObj);
            adjuster.adjustProperties(document, map);
            if(callback.add(document, map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param bitScore S
     * @param queryLength m
     * @param subjectDatabaseLength n
     * @return the E value
     */
    private double computeEValue(double bitScore, int queryLength, long subjectDatabaseLength) {
        // Computes E = m * n * e^(-S); the multiplication by 1.0 makes the product double
        // arithmetic before the long is multiplied in.
        return queryLength * 1.0 * subjectDatabaseLength * Math.exp(-1.0 * bitScore);
    }

    public void addDocument(AnnotatedPluginDocument document) {
        documents.add(document);
    }

    public Query createFilterQuery(Query query) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
        // Any alphabet other than nucleotide, including none yet set, filters for amino acid
        // sequences.
        String type = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
        return Query.Factory.createFieldQuery(
                DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[] {type}, options
        );
    }
}
