/*
 * Gathers sequence documents from query result pages into per-key groups. Once every page is in,
 * addResults turns each group into one sequence-list document and hands it to the retrieve
 * callback. Subclasses implement handleResult to parse a page and call addAminoAcidDocument or
 * addNucleotideDocument. Those two methods are synchronized so pages can arrive from the
 * retriever's page threads. Amino-acid and nucleotide sequences under the same key go into
 * separate lists and produce separate documents.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSequenceCollector<T> implements QueryResultHandler<T> {

    private final RetrieveCallback callback;
    /**
     * The query text, appended to the name of every document produced.
     */
    private final String label;
    /**
     * Display name per key. It is recorded whenever a key first appears in the amino-acid map or
     * in the nucleotide map, so the second of those first appearances overwrites the first.
     */
    private final Map<String, String> namesByKey = new HashMap<>();
    private final Map<String, List<AminoAcidSequenceDocument>> aminoAcidSequencesByKey = new HashMap<>();
    private final Map<String, List<NucleotideSequenceDocument>> nucleotideSequencesByKey = new HashMap<>();

    public AbstractSequenceCollector(RetrieveCallback callback, String query) {
        this.callback = callback;
        this.label = query;
    }

    @Override
    abstract public void handleResult(SqlQueryResult<? extends T> result) ;

    @Override
    public void addResults() {

        // Each amino-acid group becomes one list document named like "Set A - query"; nucleotide
        // groups follow in a second loop, so amino-acid documents are added first.
        for (Map.Entry<String, List<AminoAcidSequenceDocument>> entry : aminoAcidSequencesByKey.entrySet()) {
            String key = entry.getKey();
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(entry.getValue()));
            document.setName(namesByKey.get(key) + " - " + label);
            callback.add(document, Collections.emptyMap());
        }

        for (Map.Entry<String, List<NucleotideSequenceDocument>> entry : nucleotideSequencesByKey.entrySet()) {
            String key = entry.getKey();
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(entry.getValue()));
            document.setName(namesByKey.get(key) + " - " + label);
            callback.add(document, Collections.emptyMap());
        }
    }

    /**
     * The first document for a key creates its list and records the name; later calls only append,
     * in arrival order.
     */
    synchronized void addAminoAcidDocument(String key, String name, AminoAcidSequenceDocument sequenceDocument) {
        List<AminoAcidSequenceDocument> sequenceDocuments = aminoAcidSequencesByKey.get(key);
        if (sequenceDocuments == null) {
            sequenceDocuments = new ArrayList<>();
            aminoAcidSequencesByKey.put(key, sequenceDocuments);
            namesByKey.put(key, name);
        }
        sequenceDocuments.add(sequenceDocument);
    }

    synchronized void addNucleotideDocument(String key, String name, NucleotideSequenceDocument sequenceDocument) {
        List<NucleotideSequenceDocument> sequenceDocuments = nucleotideSequencesByKey.get(key);
        if (sequenceDocuments == null) {
            sequenceDocuments = new ArrayList<>();
            nucleotideSequencesByKey.put(key, sequenceDocuments);
            namesByKey.put(key, name);
        }
        sequenceDocuments.add(sequenceDocument);
    }

}
