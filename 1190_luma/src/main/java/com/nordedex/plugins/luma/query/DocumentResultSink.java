/*
 * Groups imported sequence documents by design set and passes each finished group to a
 * RetrieveCallback as list documents, one for amino acids and one for nucleotides. Subclasses
 * parse pages in accept and call the package-private add methods. Whenever the set id changes, the
 * buffered set is flushed, so documents for one set must arrive consecutively. finish must be
 * called after the last page to flush the final set. Outside a distribution, the ids of flushed
 * sets are recorded, so finish can assert that no set was flushed twice.
 */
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

public abstract class DocumentResultSink<T> implements ResultSink<T> {
    protected final SearchErrorReporter reporter;
    private final RetrieveCallback callback;
    private final String queryLabel;
    private String currentSetId;
    private String currentSetName;
    private final List<AminoAcidSequenceDocument> aminoAcidDocs = new ArrayList<>();
    private final List<NucleotideSequenceDocument> nucleotideDocs = new ArrayList<>();
    /**
     * Only created when not running from a distribution; every use is guarded by the same check,
     * so it stays null otherwise.
     */
    private List<String> seenSetIds;

    public DocumentResultSink(RetrieveCallback callback, String queryLabel, QueryConfig errorListener) {
        this.reporter = new SearchErrorReporter(errorListener);
        this.callback = callback;
        this.queryLabel = queryLabel;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            this.seenSetIds = new ArrayList<>();
        }
    }

    @Override
    public abstract void accept(SqlQueryResult<? extends T> result) throws IOException;

    @Override
    public void finish() {
        // Flush the last set. Outside a distribution, check that no set id arrived non-consecutively.
        flushCurrentSet();

        assert PrivateApiUtilities.isRunningFromADistribution() || seenSetIds.size() == new HashSet<>(seenSetIds).size();
    }


    /**
     * A null current id means nothing is buffered yet, so the first document added always starts a
     * set.
     */
    private boolean isNewSet(String designSetId) {
        return this.currentSetId == null || !this.currentSetId.equals(designSetId);
    }

    /**
     * Emits up to two documents, each named "<set name> - <query label>", e.g. "Set A - Regions",
     * then resets all buffers; a set holding only nucleotides yields just one document.
     */
    private void flushCurrentSet() {
        if (currentSetId == null) return;
        if (!aminoAcidDocs.isEmpty()) {
            AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(aminoAcidDocs));
            pluginDocument.setName(currentSetName + " - " + queryLabel);
            callback.add(pluginDocument, Collections.emptyMap());
        }
        if (!nucleotideDocs.isEmpty()) {
            AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(nucleotideDocs));
            pluginDocument.setName(currentSetName + " - " + queryLabel);
            callback.add(pluginDocument, Collections.emptyMap());
        }
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            seenSetIds.add(currentSetId);
        }
        currentSetId = null;
        currentSetName = null;
        aminoAcidDocs.clear();
        nucleotideDocs.clear();
    }

    /**
     * Amino acid and nucleotide documents of the same set share one flush, as long as no other set
     * id arrives between them.
     */
    void addAminoAcidDocument(String designSetId, String designSetName, AminoAcidSequenceDocument doc) {
        if (isNewSet(designSetId)) {
            flushCurrentSet();
            currentSetId = designSetId;
            currentSetName = designSetName;
        }
        aminoAcidDocs.add(doc);
    }

    void addNucleotideDocument(String designSetId, String designSetName, NucleotideSequenceDocument doc) {
        if (isNewSet(designSetId)) {
            flushCurrentSet();
            currentSetId = designSetId;
            currentSetName = designSetName;
        }
        nucleotideDocs.add(doc);
    }

}
