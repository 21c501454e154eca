/*
 * Runs a BLAST similarity search of one query sequence over the documents collected through
 * addDocument, and reports each hit to a RetrieveCallback with a computed E value.
 * configureFromQuery must run first: it reads the search type and text from the query and sets the
 * alphabet, and buildDocumentTypeQuery uses that alphabet to ask for only nucleotide or amino-acid
 * documents. search then picks a word size, a scoring matrix and a score threshold from the query
 * length, and scans every collected document while reporting progress. It sorts the hits and
 * passes each one to the adjuster and then the callback, stopping as soon as the callback reports
 * cancellation.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.blast.BlastParameters;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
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

/**
 * Helper class that runs BLAST similarity searches over a set of local documents.
 */
final class BlastDocumentSearcher {
     /**
      * Custom field under which each reported hit carries its E value; its code is the key in the
      * annotations map passed to the adjuster and the callback.
      */
     public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    private RetrieveCallback callback;
    /**
     * These three fields are set only by configureFromQuery for a similarity search; for any other
     * search type they stay null, null and false.
     */
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    boolean similaritySearchEnabled = false;
    private List<AnnotatedPluginDocument> documents;

    public BlastDocumentSearcher(RetrieveCallback callback) {
        this.callback = callback;
        documents = new ArrayList<AnnotatedPluginDocument>();
    }

    /**
     * For a non-similarity search type this changes nothing. For a similarity search the option
     * value must be exactly one of the two similarity labels or an UnsupportedOperationException
     * is thrown, and the query must be a BasicSearchQuery because its search text is read through
     * a cast.
     */
    protected void configureFromQuery(Query query) {
        Object searchOption = query.getExtendedOptionValue("searchType");
        if (TextOrSimilaritySearchOption.isSimilaritySearch(searchOption)) {
            if ("Nucleotide Similarity".equals(searchOption)) {
                alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
            } else if ("Protein Similarity".equals(searchOption)) {
                alphabet = SequenceDocument.Alphabet.PROTEIN;
            } else {
                throw new UnsupportedOperationException("Cannot initialise BLAST alphabet -- unrecognised search type value: " + searchOption);
            }

            searchText = ((BasicSearchQuery) query).getSearchText();
            similaritySearchEnabled = true;
        }
    }

    /**
     * Searches for similar documents using blast
     * @param adjuster the existing adjuster
     *
     * @return if the search was cancelled
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the search fails
     */
    protected boolean search(WritableDatabaseService.SearchResultPropertiesAdjuster adjuster) throws DocumentOperationException {
        String searchText = this.searchText;
        boolean isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        // An empty query still gives a length of 1, so neither word size below can be 0.
        int sequenceLength = Math.max(searchText.length(), 1);
        final BlastParameters parameters;
        final Scores scoring;
        float scoreThreshold;
        if (isNucleotide) {
            // The nucleotide word size is the query length capped at 11, so any query of 11 or
            // more bases uses 11.
            int wordSize = Math.min(sequenceLength, 11);
            parameters = BlastParameters.forNucleotides(wordSize);
            int match = 5;
            int mismatch = -4;
            scoring = new NucleotideScores(match, mismatch);
            // Short words use wordSize * match, e.g. 2 gives 10. Otherwise the threshold is match
            // * (wordSize - 1) - mismatch, e.g. a 20-base query gives word size 11 and 5 * 10 + 4
            // = 54.
            if (wordSize < 3) {
                scoreThreshold = wordSize * match;
            } else {
                scoreThreshold = (float)((match * (wordSize - 1)) - mismatch);
            }

        } else {

            // Protein word size is capped at 3.
            int wordSize = Math.min(sequenceLength, 3);
            parameters = BlastParameters.forProteins(wordSize);

            scoring = ScoresFactory.generateScores("Blosum62");
            // The word size here is always 1, 2 or 3, so one of the three fixed values below
            // always replaces wordSize * 5; for example, a one-residue query uses 3.
            scoreThreshold = wordSize * 5;
            if (wordSize == 1) {
                scoreThreshold = 3;
            }
            if (wordSize == 2) {
                scoreThreshold = 6;
            }
            if (wordSize == 3) {
                scoreThreshold = 15;
            }
        }

        final GeneiousBlast blast = new GeneiousBlast(parameters, scoring, searchText, scoreThreshold);
        int searchSize = documents.size();

        // Sums the lengths of the sequences actually scanned, and serves as the database length n
        // in the E value.
        long totalScannedSize = 0;
        List<GeneiousBlast.Hit> queries = new ArrayList<GeneiousBlast.Hit>();
        for (int i = 0; i < searchSize; i++) {
            // The percentage counts documents already started, e.g. i = 5 of 20 gives 25%. A true
            // return from setStatus means cancellation, so search returns true without reporting
            // any hits.
            String progressMessage = "Blasting " + searchSize + " documents " + (int)(100.0 * i / searchSize) + "%";
            boolean cancelled = callback.setStatus(progressMessage, -1, false, -1, -1, -1);
            if (cancelled) {
                return true;
            }

            // Documents whose contents come back null are skipped and add nothing to
            // totalScannedSize.
            SequenceDocument doc = (SequenceDocument) documents.get(i).getDocumentOrNull();
            if (doc != null) {
                String sequence = doc.getSequenceString();
                totalScannedSize += sequence.length();

                GeneiousBlast.Hit result = blast.findHit(sequence);
                if (result != null) {
                    queries.add(result);
                    // Keeps the hit's position in documents so that it can be mapped back to its
                    // document after sorting reorders the list.
                    result.documentIndex = i;
                }
            }
        }

        String progressMessage="Sorting " + queries.size() + " results";
        boolean cancelled = callback.setStatus(progressMessage, -1, false, -1, -1, -1);
        if (cancelled) {
            return true;
        }

        // Hits are reported in the order defined by GeneiousBlast.Hit's own comparison, not in
        // document order.
        Collections.sort(queries);

        for (GeneiousBlast.Hit query : queries) {
            AnnotatedPluginDocument annotatedPluginDocument = documents.get(query.documentIndex);
            // Every hit uses the same query length and total scanned length, so E values shift
            // with how much sequence was scanned.
            double eValue = calculateEValue(query.score, searchText.length(), totalScannedSize);

            EValue eval = new EValue(eValue,2);
            Map<String, Object> annotations = new HashMap<String, Object>();
            // The same map goes to the adjuster and then to the callback, so any change the
            // adjuster makes to it reaches the callback.
            annotations.put(eValueField.getCode(), eval);
            adjuster.adjustProperties(annotatedPluginDocument, annotations);
            cancelled = callback.add(annotatedPluginDocument, annotations);
            if (cancelled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the E value as m * n * exp(-score).
     * @param e the alignment score
     * @param queryLength the length of the query sequence (m)
     * @param dbLength the total length of the database (n)
     * @return the E value
     */
    private double calculateEValue(double e, int queryLength, long dbLength) {
        // Multiplying by 1.0 first makes the product a double, so queryLength * dbLength cannot
        // overflow. Example: a score of 20, a query length of 10 and 1000 scanned residues give 10
        // * 1000 * e^-20 ≈ 2.06e-5.
        return 1.0 * queryLength*dbLength * Math.exp(-1.0 * e);
    }

    public void addDocument(AnnotatedPluginDocument pluginDocument) {
        documents.add(pluginDocument);
    }

    /**
     * Only includeSubfolders is carried over from the given query. Any alphabet other than
     * nucleotide, including null before configureFromQuery runs, selects amino-acid documents.
     */
    public Query buildDocumentTypeQuery(Query query) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));

        String documentType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";

        return Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{documentType}, options);
    }
}
