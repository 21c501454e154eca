/*
 * Turns each row of a paged sequence-set query into nucleotide documents attached to that row's
 * set. For each non-null row, handleSequencingResults builds metadata from the set, material and
 * registration ids. It converts the row's sequence JSON through LumaUtils and passes each
 * nucleotide document to the inherited addNucleotideSequence. Conversion failures and amino-acid
 * documents go to the inherited errorReporter and are not added, so in non-strict mode one bad row
 * does not stop the page.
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
 * V accepts any SequenceSetResults subtype, since only its getters for ids, name and sequence JSON
 * are used.
 */
public class SequenceSetPartsHandler<V extends SequenceSetResults> extends SequenceSetResultHandler<V> {

    public SequenceSetPartsHandler(
            RetrieveCallback callback,
            String setTypeName,
            QueryResultErrorAggregator errorAggregator
    ) {
        super(callback, setTypeName, errorAggregator);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends V> results) throws IOException {
        if (results.getData().isEmpty()) {
            return;
        }
        for (V sequencingResult : results.getData()) {
            if (sequencingResult == null) {
                continue;
            }
            String sequenceJson = sequencingResult.getSequenceJSON();
            String materialId = sequencingResult.getMaterialID();
            String registrationId = sequencingResult.getRegistrationID();
            handleSequencingResults(sequencingResult.getSetID(), sequencingResult.getSetName(),
                    sequenceJson, materialId, registrationId);
        }
    }

    private void handleSequencingResults(String setId, String setName, String sequenceJson,
            String materialId, String registrationId) throws IOException {
        LumaDocumentMetadata metadata = new LumaDocumentMetadata()
                .withDesignSetId(setId)
                .withMaterialId(materialId)
                .withRegistrationId(registrationId);
        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = LumaUtils.convertSequenceJsonToSequenceDocuments(sequenceJson, metadata);
        } catch (DocumentImportException e) {
            // The set name, not a document name, identifies the failed row in the aggregated
            // errors, and the whole row is dropped.
            errorReporter.recordSequenceJsonConversionFailure(setName, materialId, registrationId, e);
            return;
        }
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            // Documents here must be nucleotide; an amino-acid document is reported and not added,
            // and every other document is cast and added as nucleotide.
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                errorReporter.recordUnexpectedSequenceType(sequenceDocument, SequenceType.NUCLEOTIDE);
            } else {
                addNucleotideSequence(setId, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }
}
