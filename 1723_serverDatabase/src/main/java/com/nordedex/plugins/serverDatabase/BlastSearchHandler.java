/*
 * Runs a local similarity search over sequence documents handed to it one by one through
 * addDocument. configure reads the searchType option and, for a similarity search, records the
 * alphabet and the search text. createDocumentTypeQuery then yields a query limited to nucleotide
 * or amino acid sequences. runSearch scores each collected document, sorts the hits and passes
 * each hit to the callback with an E value. configure must run before the other two, since both
 * read the alphabet and runSearch needs the search text.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordSettings;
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

final class BlastSearchHandler {
    /**
     * Custom field under which each hit's E value is reported to the callback.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    private RetrieveCallback callback;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    boolean similaritySearch = false;
    private List<AnnotatedPluginDocument> documents;

    public BlastSearchHandler(RetrieveCallback callback){
        this.callback = callback;
        documents = new ArrayList<AnnotatedPluginDocument>();
    }

    /**
     * A missing searchType or Text Search leaves similaritySearch false. Any other value except
     * Nucleotide Similarity Search selects protein, and the query must then be a BasicSearchQuery.
     */
    protected void configure(Query query){
        if(query.getExtendedOptionValue("searchType") == null || query.getExtendedOptionValue("searchType").equals("Text Search")) {
            //leave default
        } else {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery)query).getSearchText();
            similaritySearch = true;
        }
    }

    /**
     * Returns true as soon as the callback's setStatus or add returns true, and false after every
     * hit has been passed on.
     */
    protected boolean runSearch(WritableDatabaseService.SearchResultPropertiesAdjuster adjuster) throws DocumentOperationException {
        //computing blast
        String s = searchText;
        boolean nucleotide = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);

        int wordSize;
        WordSettings cost;
        Scores scores;
        float threshold;
        // Clamped to 1 so an empty query still gets a word size of 1.
        int qLength = Math.max(s.length(), 1);
        if(nucleotide) {
            wordSize = Math.min(qLength,11);
            cost = WordSettings.forNucleotide(wordSize);

            int match = 5;
            int mismatch = -4;
            scores = new NucleotideScores(match, mismatch);
            if(wordSize >= 3) {
                // For a 20-base query wordSize is 11 and threshold is 5*10+4 = 54; for a 2-base
                // query it is 5*2 = 10.
                threshold = (match * (wordSize - 1) - mismatch);
            } else {
                threshold = match * wordSize;
            }
        } else {
            wordSize = Math.min(qLength, 3);
            cost = WordSettings.forProtein(wordSize);
            scores = ScoresFactory.generateScores("Blosum62");
            threshold = 5 * wordSize;
            // For the possible word sizes 1, 2 and 3, the threshold ends as 3, 6 and 15.
            if (wordSize == 1) {
                threshold = 3;
            }
            if (wordSize == 2) {
                threshold = 6;
            }
            if (wordSize == 3) {
                threshold = 15;
            }
        }

        GeneiousBlast localWrapper = new GeneiousBlast(cost, scores, s, threshold);
        int documentsCount = documents.size();

        List<GeneiousBlast.Hit> hspResults = new ArrayList<GeneiousBlast.Hit>();
        long totalSearchedSequenceLength = 0;

        //do blast
        for (int i = 0; i < documentsCount; i++) {
            // Progress is the share of documents already processed, so document index 1 of 4 shows
            // 25%.
            String message = "Blasting " + documentsCount + " documents " + (int)(i * 100.0 / documentsCount) + "%";
            if (callback.setStatus(message, -1, false, -1, -1, -1)) return true;
            // Documents that cannot be loaded are skipped and add nothing to the searched length;
            // loaded ones are cast to SequenceDocument.
            SequenceDocument sm = (SequenceDocument)documents.get(i).getDocumentOrNull();
            if (sm == null) {
                continue;
            }
            String subject = sm.getSequenceString();
            totalSearchedSequenceLength += subject.length();
            GeneiousBlast.Hit r = localWrapper.search(subject);
            if (r != null) {
                hspResults.add(r);
                // The index lets each hit find its document again after sorting.
                r.documentIndex = i;
            }
        }

        if (callback.setStatus("Sorting " + hspResults.size() + " results", -1, false, -1, -1, -1)) return true;

        //sort
        Collections.sort(hspResults);

        for (GeneiousBlast.Hit r : hspResults) {
            //convert to query results
            AnnotatedPluginDocument aMatchingDocument = documents.get(r.documentIndex);
            // Done after the search loop because the E value uses the total length of every
            // searched sequence, not just the length of the hit's own sequence.
            double eValue = computeEValue(r.score, s.length(), totalSearchedSequenceLength);
            EValue eValueObject  = new EValue(eValue, 2);

            Map<String, Object> values = new HashMap<String, Object>();
            values.put(eValueField.getCode(), eValueObject );
            adjuster.adjustProperties(aMatchingDocument, values);
            if (callback.add(aMatchingDocument,values)) return true;
        }

        return false;

    }

    /**
     * E = queryLength * subjectLength * e^-score; a 10-residue query over 1000 residues with score
     * 5 gives 10*1000*0.00674, about 67.4. Higher scores give smaller E values.
     */
    private double computeEValue(double score, int queryLength, long subjectLength) {
        return 1.0 * queryLength * subjectLength * Math.exp(-1.0 * score);
    }

    public void addDocument(AnnotatedPluginDocument apd){
        documents.add(apd);
    }

    public Query createDocumentTypeQuery(Query originalQuery){
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("includeSubfolders", originalQuery.getExtendedOptionValue("includeSubfolders"));
        // Without a nucleotide alphabet, including when configure left it unset, the query asks
        // for amino acid sequences.
        String documentType = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) ? "Nucleotide Sequence" : "Amino Acid Sequence";
        return Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{documentType}, options);
    }

}
