/*
 * Turns each set-member row into sequence documents tagged with set, material and registration
 * ids, and adds them to the base class's nucleotide buffer. Each contiguous run of a set therefore
 * yields at most one nucleotide document. Amino acid sequences are passed to reportWrongType with
 * NUCLEOTIDE as the expected type and are not buffered. Unlike the region handlers, no
 * declared-type or isValid checks run here.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Result handler for sequence set fetches.
 * Groups incoming sequence entries by {@link SequenceSetResults#getSetID()} and emits
 * one document per set. Amino acid sequences are reported as having the wrong type.
 */
public class SequenceSetResultsHandler2<V extends SequenceSetResults> extends AbstractResultHandler<V> {

    public SequenceSetResultsHandler2(RetrieveCallback retrieveCallback, String displayName, ImportOptions options) {
        super(retrieveCallback, displayName, options);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends V> queryResult) throws IOException {
        if (queryResult.getData().isEmpty()) {
            return;
        }

        for (SequenceSetResults sequenceSetResult : queryResult.getData()) {
            // Null rows are skipped instead of failing the page.
            if (sequenceSetResult == null) {
                continue;
            }

            String json = sequenceSetResult.getSequenceJSON();
            String materialId = sequenceSetResult.getMaterialID();
            String registrationId = sequenceSetResult.getRegistrationID();

            importSequences(
                    sequenceSetResult.getSetID(),
                    sequenceSetResult.getSetName(),
                    json,
                    materialId,
                    registrationId);
        }
    }

    private void importSequences(String setId, String setName, String json, String materialId, String registrationId) throws IOException {
        // The registration id is stored as the region id, and neither the set name nor protein ids
        // are recorded in this metadata.
        var metadata = new LumaDocumentMetadata()
                .withSetId(setId)
                .withMaterialId(materialId)
                .withRegionId(registrationId);
        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = LumaUtils.importSequenceJson(json, metadata);
        } catch (DocumentImportException e) {
            // A row whose JSON fails to decode is reported under its set name and skipped, and the
            // page continues.
            resultFilter.reportInvalidJson(setName, materialId, registrationId, e);
            return;
        }
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                resultFilter.reportWrongType(sequenceDocument, SequenceType.NUCLEOTIDE);
            } else {
                // Every sequence that is not an amino acid sequence is cast to nucleotide and
                // joins the open set. If the set id changed, the previous set is flushed first.
                addNucleotideSequence(setId, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }
}
