package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Base handler for flat query results that should be merged into one Geneious
 * sequence-list document per set and alphabet.
 *
 * <p>This assumes the incoming row stream is ordered by {@code setId} first.
 * It accumulates products for the current set, flushes them when the set ID
 * changes, and writes the final in-progress set when {@link #finish()} is called.
 */
public abstract class BatchingResultHandler<T> implements QueryResultHandler<T> {
    /**
     * Shared with subclasses so they report import problems the same way.
     */
    protected final LumaErrorHandler helper;

    private final RetrieveCallback callback;
    private final String nameSuffix;
    // current batch state
    private String currentSetId;
    private String currentSetName;
    //current batch sequences
    private final List<AminoAcidSequenceDocument> aminoAcidDocuments = new ArrayList<>();
    private final List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<>();
    /**
     * Created only outside a distribution. It is used only by the assert in finish().
     */
    private List<String> registeredSetIds;

    public BatchingResultHandler(RetrieveCallback callback, String nameSuffix, QueryOptions options) {
        this.helper = new LumaErrorHandler(options);
        this.callback = callback;
        this.nameSuffix = nameSuffix;
        // Outside a distribution, flushed set IDs are recorded so that duplicates can be detected.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            registeredSetIds = new ArrayList<>();
        }
    }

    @Override
    public abstract void handleResults(SqlQueryResult<? extends T> result) throws IOException;

    @Override
    public void finish() {
        flushCurrentSet();
        // Fails if any set was flushed twice. That happens when rows for one set are not
        // contiguous, for example when the query is not ordered by setId.
        assert PrivateApiUtilities.isRunningFromADistribution() || registeredSetIds.size() == new HashSet<>(registeredSetIds).size();
    }

    private boolean isNewSet(String setId) {
        // Any change of set ID, including the first row, starts a new batch.
        return currentSetId == null || !currentSetId.equals(setId);
    }

    /**
     * Emit the accumulated products for the current set as one Geneious
     * sequence-list document per alphabet.
     */
    private void flushCurrentSet() {
        // Nothing has been added since the last flush, so no documents are emitted.
        if(currentSetId == null) return;

        if(!aminoAcidDocuments.isEmpty()) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(aminoAcidDocuments));
            // Both alphabets of a set get the same document name.
            annotatedDoc.setName(currentSetName + " - " + nameSuffix);
            callback.add(annotatedDoc, Collections.emptyMap());
        }
        if(!nucleotideDocuments.isEmpty()) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(nucleotideDocuments));
            annotatedDoc.setName(currentSetName + " - " + nameSuffix);
            callback.add(annotatedDoc, Collections.emptyMap());
        }
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            registeredSetIds.add(currentSetId);
        }
        // Resetting here makes the next add start a fresh set, and makes a second finish() do
        // nothing.
        currentSetId = null;
        currentSetName = null;
        aminoAcidDocuments.clear();
        nucleotideDocuments.clear();
    }

    void addAminoAcidDocument(String setId, String setName, AminoAcidSequenceDocument doc) {
        if(isNewSet(setId)) {
            // The previous set is emitted before this document is added, so documents never mix
            // across sets.
            flushCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }
        aminoAcidDocuments.add(doc);
    }

    void addNucleotideDocument(String setId, String setName, NucleotideSequenceDocument doc) {
        if(isNewSet(setId)) {
            flushCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }
        nucleotideDocuments.add(doc);
    }

}
