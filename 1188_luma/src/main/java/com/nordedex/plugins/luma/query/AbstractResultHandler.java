/*
 * Collects the sequences that subclasses decode from each result page into two buffers, one per
 * alphabet, for the set currently being read. It hands each finished set to the RetrieveCallback
 * as up to two documents, protein and nucleotide, named "<set name> - <query name>". Subclasses
 * call addAminoAcidSequence or addNucleotideSequence once per sequence, and finish emits the last
 * open set. A set's rows must therefore arrive together. A set that reappears after another set is
 * emitted a second time, which the assertion in finish catches outside distributions when JVM
 * assertions are enabled.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Base handler for streamed query results.
 * Accumulates sequences grouped by set and writes the set's documents when the set changes or on finish.
 */
public abstract class AbstractResultHandler<T> implements ResultHandler<T> {
    private final RetrieveCallback callback;
    private final String           queryName;
    /**
     * Shared with subclasses, which send undecodable JSON and rejected sequences through it; it is
     * built from the ImportOptions given to the constructor.
     */
    protected final ResultErrorReporter resultFilter;

    /**
     * Id and name of the set the buffers currently hold; both are null before the first sequence
     * and right after each flush.
     */
    private String                  currentSetId;
    private String                  currentSetName;
    private SearchResultBuffer<AminoAcidSequenceDocument>  aminoAcidBuffer  = createAminoAcidBuffer();
    private SearchResultBuffer<NucleotideSequenceDocument> nucleotideBuffer = createNucleotideBuffer();
    /**
     * Ids of sets already flushed, used only by the duplicate check in finish. It stays null when
     * running from a distribution, and every access is guarded by that same check.
     */
    private List<String>            flushedSetIds;

    public AbstractResultHandler(RetrieveCallback retrieveCallback, String displayName, ImportOptions options) {
        this.resultFilter = new ResultErrorReporter(options);
        this.callback     = retrieveCallback;
        this.queryName    = displayName;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            flushedSetIds = new ArrayList<>();
        }
    }

    /**
     * Processes a page of streaming results. Sequences are buffered by set and written to
     * the callback when the set changes (i.e., when the streaming query moves to the next
     * set's results).
     */
    @Override
    public abstract void handleResults(SqlQueryResult<? extends T> queryResult) throws IOException;

    @Override
    public void finish() {
        try {
            flush();
        } catch (IOException e) {
            // ResultHandler.finish declares no checked exceptions, so a write failure is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }

        // Outside a distribution, each set must be flushed only once
        assert PrivateApiUtilities.isRunningFromADistribution() || flushedSetIds.size() == new HashSet<>(flushedSetIds).size();
    }

    /**
     * A null current id means no set is open, so the first sequence always opens a set.
     */
    private boolean isNewSet(String setId) {
        return currentSetId == null || !currentSetId.equals(setId);
    }

    private void flush() throws IOException {
        // No set is open before the first sequence or after an earlier flush, so a second call to
        // finish does nothing.
        if (currentSetId == null) {
            return;
        }

        // One set may hold both kinds of sequence, so it can produce two documents with the same
        // name, one per alphabet.
        if (!aminoAcidBuffer.isEmpty()) {
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(aminoAcidBuffer.toResultDocument());
            document.setName(currentSetName + " - " + queryName);
            callback.add(document, Collections.emptyMap());
        }
        if (!nucleotideBuffer.isEmpty()) {
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(nucleotideBuffer.toResultDocument());
            document.setName(currentSetName + " - " + queryName);

            callback.add(document, Collections.emptyMap());
        }
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            flushedSetIds.add(currentSetId);
        }

        // Fresh buffers replace the old ones because SearchResultBuffer has no way to empty
        // itself; the next add then opens a new set.
        currentSetId = null;
        currentSetName = null;
        aminoAcidBuffer = createAminoAcidBuffer();
        nucleotideBuffer = createNucleotideBuffer();
    }

    private static SearchResultBuffer<AminoAcidSequenceDocument> createAminoAcidBuffer() {
        return new SearchResultBuffer<>(SequenceDocument.Alphabet.PROTEIN);
    }

    private static SearchResultBuffer<NucleotideSequenceDocument> createNucleotideBuffer() {
        return new SearchResultBuffer<>(SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * The flush has to run before the set fields are overwritten, because flush names the outgoing
     * documents from currentSetName.
     */
    void addAminoAcidSequence(String setId, String setName, AminoAcidSequenceDocument doc) throws IOException {
        if (isNewSet(setId)) {
            flush();
            this.currentSetId = setId;
            this.currentSetName = setName;
        }
        aminoAcidBuffer.addDocument(doc);
    }

    void addNucleotideSequence(String setId, String setName, NucleotideSequenceDocument doc) throws IOException {
        if (isNewSet(setId)) {
            flush();
            this.currentSetId = setId;
            this.currentSetName = setName;
        }
        nucleotideBuffer.addDocument(doc);
    }
}
