/*
 * Gathers parsed sequences per set id, keeping amino acid and nucleotide sequences apart, and in
 * finish turns each group into one sequence list document passed to the retrieve callback. The add
 * methods are synchronized because pages can arrive from several threads. finish reads the maps
 * without that lock, so it belongs after all pages are in.
 */
package com.nordedex.plugins.luma.query;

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

public abstract class SequenceDocumentCollector<T> implements ResultHandler<T> {

    /**
     * Display name per set id, taken from the first document added for that id in either alphabet.
     */
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, List<AminoAcidSequenceDocument>> aminoAcidDocuments = new HashMap<>();
    private final Map<String, List<NucleotideSequenceDocument>> nucleotideDocuments = new HashMap<>();
    private final RetrieveCallback callback;
    /**
     * Appended to every produced document name, after the set name.
     */
    private final String suffix;

    public SequenceDocumentCollector(RetrieveCallback callback, String suffix) {
        this.callback = callback;
        this.suffix = suffix;
    }

    @Override
    public abstract void onResult(SqlQueryResult<? extends T> results);

    @Override
    public void finish() {
        // A set with both alphabets yields two documents; HashMap iteration means the order in
        // which they reach the callback is not fixed.
        for (Map.Entry<String, List<AminoAcidSequenceDocument>> entry : aminoAcidDocuments.entrySet()) {
            String docId = entry.getKey();
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(entry.getValue()));
            // For example, set name "Set A" with suffix "Constructs" gives "Set A - Constructs".
            annotatedDoc.setName(names.get(docId) + " - " + suffix);
            callback.add(annotatedDoc, Collections.emptyMap());
        }
        for (Map.Entry<String, List<NucleotideSequenceDocument>> entry : nucleotideDocuments.entrySet()) {
            String docId = entry.getKey();
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(entry.getValue()));
            annotatedDoc.setName(names.get(docId) + " - " + suffix);
            callback.add(annotatedDoc, Collections.emptyMap());
        }
    }

    synchronized void addAminoAcidDocument(
            String id,
            String name,
            AminoAcidSequenceDocument doc
    ) {
        // The first document for an id creates its list and records its name; later names for the
        // same id are ignored.
        List<AminoAcidSequenceDocument> list = aminoAcidDocuments.get(id);
        if (list == null) {
            list = new ArrayList<>();
            aminoAcidDocuments.put(id, list);
            names.put(id, name);
        }
        list.add(doc);
    }

    synchronized void addNucleotideDocument(
            String id,
            String name,
            NucleotideSequenceDocument doc
    ) {
        List<NucleotideSequenceDocument> list = nucleotideDocuments.get(id);
        if (list == null) {
            list = new ArrayList<>();
            nucleotideDocuments.put(id, list);
            names.put(id, name);
        }
        list.add(doc);
    }

}
