/*
 * Turns rows that each describe a construct of a sequence set into nucleotide sequence documents.
 * Each row's JSON is parsed with its set id, material id and registration id attached as Luma
 * metadata, and the results are grouped by set id for the collector.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.LumaDocuments;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.List;

public class SetResultHandler<V extends SequenceSetResults> extends SequenceDocumentCollector<V> {

    public SetResultHandler(RetrieveCallback callback, String setName) {
        super(callback, setName);
    }

    @Override
    public void onResult(SqlQueryResult<? extends V> results) {
        if (results.getData().isEmpty()) {
            return;
        }
        for (V row : results.getData()) {
            // Null rows are skipped without stopping the page.
            if (row == null) {
                continue;
            }
            String sequenceJson = row.getSequenceJSON();
            String materialId = row.getMaterialID();
            String registrationId = row.getRegistrationID();
            addSequences(row.getSetID(), row.getSetName(), sequenceJson, materialId, registrationId);
        }
    }

    private void addSequences(
            String setId,
            String setName,
            String json,
            String materialId,
            String registrationId
    ) {
        // Unlike the region handler, no sequence id or protein ids are recorded here.
        List<SequenceDocument> sequenceDocs = LumaDocuments.parseSequences(json, LumaDocuments.MetadataBuilder.create()
                .setDesignSetId(setId)
                .setMaterialId(materialId)
                .setRegistrationId(registrationId)
        );
        for (SequenceDocument sequenceDoc : sequenceDocs) {
            // Only nucleotide sequences are accepted; a single amino acid sequence throws and
            // abandons the rest of this page.
            if (sequenceDoc instanceof AminoAcidSequenceDocument) {
                throw new IllegalStateException("The construct returned from Luma is not a nucleotide document.");
            }
            addNucleotideDocument(setId, setName, (NucleotideSequenceDocument) sequenceDoc);
        }
    }

}
