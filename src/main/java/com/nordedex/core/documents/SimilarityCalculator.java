package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scores how similar each sequence in a document list is to a query sequence, on a background
 * thread, and stores each score (the percentage of the query's words, of 11 bases or 3 amino
 * acids, found in the sequence) as a property of the document in the list. Documents that are not
 * sequences of the query's alphabet get no score.
 */
public class SimilarityCalculator {

    /**
     * Told when a calculation ends.
     */
    public interface Listener {
        /**
         * @param ok true if every document was scored, false if the calculation was cancelled or
         *           failed
         */
        void onFinished(boolean ok);
    }

    private volatile boolean cancelled = false;
    private Thread thread;

    /**
     * Starts scoring the documents against the query; any calculation still running is cancelled
     * first.
     *
     * @param propertyKey the property under which each score is stored in the list
     */
    public synchronized void calculate(final SearchQuery.SimilarityQuery query, final DocumentList documents, final String propertyKey, final Listener listener) {
        cancel();
        cancelled = false;
        thread = new Thread(() -> {
            boolean ok = false;
            try {
                ok = score(query, documents, propertyKey);
            } finally {
                listener.onFinished(ok && !cancelled);
            }
        }, "Similarity calculation");
        thread.start();
    }

    /**
     * Stops a running calculation.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private boolean score(SearchQuery.SimilarityQuery query, DocumentList documents, String propertyKey) {
        boolean nucleotide = query.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        int wordLength = nucleotide ? 11 : 3;
        Set<String> queryWords = words(String.valueOf(query.getValues()[0]), wordLength);
        if (queryWords.isEmpty()) {
            return false;
        }
        List<AnnotatedDocument> toScore = new ArrayList<AnnotatedDocument>();
        for (Object o : documents) {
            toScore.add((AnnotatedDocument) o);
        }
        for (AnnotatedDocument document : toScore) {
            if (cancelled) {
                return false;
            }
            Object pluginDocument = ((AnnotatedPluginDocument) document).getDocumentOrNull();
            if (!(pluginDocument instanceof SequenceDocument)) {
                continue;
            }
            SequenceDocument sequence = (SequenceDocument) pluginDocument;
            if (SequenceUtilities.getAlphabet(sequence) != query.getAlphabet()) {
                continue;
            }
            Set<String> found = words(sequence.getSequenceString(), wordLength);
            int shared = 0;
            for (String word : queryWords) {
                if (found.contains(word)) {
                    shared++;
                }
            }
            documents.setProperty(document, propertyKey, 100.0 * shared / queryWords.size());
        }
        return true;
    }

    private static Set<String> words(String sequence, int wordLength) {
        String s = sequence.replace("-", "").toUpperCase(Locale.ROOT);
        Set<String> words = new HashSet<String>();
        for (int i = 0; i + wordLength <= s.length(); i++) {
            words.add(s.substring(i, i + wordLength));
        }
        return words;
    }
}
