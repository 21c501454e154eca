/*
 * Collects sequence documents that arrive grouped by set id and turns each set into one amino acid
 * list document and one nucleotide list document, which it hands to the retrieve callback.
 * Subclasses parse rows in handleResults and feed each sequence to addAminoAcidSequence or
 * addNucleotideSequence. When the set id changes, saveCurrentSet flushes the buffered set first.
 * finishedHandling must run after the last batch so the final set is flushed too. Outside a
 * distribution build, allSetIds records every flushed id so an assertion can catch a set flushed
 * twice, which happens when rows of one set are not contiguous.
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

public abstract class SequenceSetResultHandler<T> implements SequenceResultHandler<T> {

    protected final QueryResultErrorReporter errorReporter;
    private final RetrieveCallback callback;
    private final String setTypeName;
    /**
     * Null means nothing is buffered, which is how saveCurrentSet and newSetId tell an empty state
     * from an open set.
     */
    private String currentSetId;
    private String currentSetName;
    private final List<AminoAcidSequenceDocument> currentAminoAcidDocuments = new ArrayList<>();
    private final List<NucleotideSequenceDocument> currentNucleotideDocuments = new ArrayList<>();
    /**
     * Left null in distribution builds; every use sits behind the same isRunningFromADistribution
     * check.
     */
    private List<String> allSetIds;


    public SequenceSetResultHandler(RetrieveCallback callback, String setTypeName, QueryResultErrorAggregator errorAggregator) {
        this.errorReporter = new QueryResultErrorReporter(errorAggregator);
        this.callback = callback;
        this.setTypeName = setTypeName;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            allSetIds = new ArrayList<>();
        }
    }

    @Override
    public abstract void handleResults(SqlQueryResult<? extends T> results) throws IOException;

    @Override
    public void finishedHandling() {
        saveCurrentSet();
        // Only checked when assertions are enabled; a set id appearing twice means its rows were
        // split by another set and it produced two pairs of documents.
        assert PrivateApiUtilities.isRunningFromADistribution() || allSetIds.size() == new HashSet<>(allSetIds).size();
    }

    /**
     * True for the first sequence ever added, or after a flush reset the id to null, and whenever
     * the id differs from the open set.
     */
    private boolean newSetId(String setId) {
        return currentSetId == null || !currentSetId.equals(setId);
    }

    private void saveCurrentSet() {
        if (currentSetId == null) {
            // No data to save
            return;
        }
        // Amino acid and nucleotide sequences of one set become separate documents, and each is
        // only emitted when it has at least one sequence.
        if (!currentAminoAcidDocuments.isEmpty()) {
            AnnotatedPluginDocument aminoAcidAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    DefaultSequenceListDocument.forAminoAcidSequences(currentAminoAcidDocuments)
            );
            // For set name "Alpha" and setTypeName "Inserts" the document is named "Alpha -
            // Inserts"; the nucleotide document gets the same name.
            aminoAcidAnnotatedPluginDocument.setName(currentSetName + " - " + setTypeName);
            callback.add(aminoAcidAnnotatedPluginDocument, Collections.emptyMap());
        }
         if (!currentNucleotideDocuments.isEmpty()) {
            AnnotatedPluginDocument nucleotideAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    DefaultSequenceListDocument.forNucleotideSequences(currentNucleotideDocuments)
            );
            nucleotideAnnotatedPluginDocument.setName(currentSetName + " - " + setTypeName);
            callback.add(nucleotideAnnotatedPluginDocument, Collections.emptyMap());
        }

        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            allSetIds.add(currentSetId);
        }

        // Resetting makes the next add open a fresh set and makes a second call here, such as from
        // finishedHandling, a no-op.
        currentSetId = null;
        currentSetName = null;
        currentAminoAcidDocuments.clear();
        currentNucleotideDocuments.clear();
    }

    /**
     * The set name is taken from the first sequence of a set; names passed with later sequences of
     * the same id are ignored.
     */
    void addAminoAcidSequence(String setId, String setName, AminoAcidSequenceDocument aminoAcidSequenceDocument) {
        if (newSetId(setId)) {
            saveCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }

        currentAminoAcidDocuments.add(aminoAcidSequenceDocument);
    }

    void addNucleotideSequence(String setId, String setName, NucleotideSequenceDocument nucleotideSequenceDocument) {
        if (newSetId(setId)) {
            saveCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }

        currentNucleotideDocuments.add(nucleotideSequenceDocument);
    }
}
