/*
 * Imports sequence-set rows in which each row carries one product's sequence JSON, and collects
 * only nucleotide sequences into one list document per set through the batching base. Amino acid
 * documents are reported as the wrong type, with nucleotide expected, and left out. Rows with
 * invalid JSON are reported and skipped.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class SequenceSetResultHandler<V extends SequenceSetResults> extends BatchingResultHandler<V> {

    public SequenceSetResultHandler(RetrieveCallback callback, String nameSuffix, QueryOptions options) {
        super(callback, nameSuffix, options);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends V> result) throws IOException {
        if(result.getData().isEmpty()) {
            return;
        }

        for(V results : result.getData()) {
            // Null rows are skipped.
            if(results == null) {
                continue;
            }
            String json = results.getSequenceJSON();
            String productMaterialId = results.getMaterialID();
            String productRegistrationId = results.getRegistrationID();
            importSequences(results.getSetID(), results.getSetName(), json, productMaterialId, productRegistrationId);
        }
    }

    private void importSequences(String setId, String setName, String json, String productMaterialId, String productRegistrationId) throws IOException {
        // Only the set, material and registration IDs go into the request; unlike the region
        // handlers, no set name or protein IDs are passed.
        ImportRequestBuilder requestBuilder = new ImportRequestBuilder()
                .setSetId(setId)
                .setPrimaryMaterialId(productMaterialId)
                .setRegistrationId(productRegistrationId);

        List<SequenceDocument> importedDocuments;
        try {
            importedDocuments = ProductTranslator.translate(json, requestBuilder);
        }
        catch(DocumentImportException e) {
            // A failure drops just this row; the set stays open for its remaining rows.
            helper.reportInvalidJson(setName , productMaterialId, productRegistrationId, e);
            return;
        }
        for(SequenceDocument doc : importedDocuments) {
            // An amino acid document never reaches the batch, so a set made only of amino acid
            // products emits no document and is not recorded for the duplicate check.
            if(doc instanceof AminoAcidSequenceDocument) {
                helper.reportWrongSequenceType(doc, SequenceType.NUCLEOTIDE);
            }
            else {
                addNucleotideDocument(setId, setName, (NucleotideSequenceDocument)doc);
            }
        }
    }
}
