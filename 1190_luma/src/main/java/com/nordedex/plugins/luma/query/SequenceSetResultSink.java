/*
 * Imports each entry of a sequence set result page from its sequence JSON into documents that
 * carry design set, material and registration metadata. Only nucleotide documents are buffered by
 * design set in DocumentResultSink. Amino acid documents are reported as not nucleotide and
 * dropped.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaMetadata;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class SequenceSetResultSink<V extends SequenceSetResults> extends DocumentResultSink<V> {

    public SequenceSetResultSink(RetrieveCallback callback, String queryLabel, QueryConfig errorListener) {
        super(callback, queryLabel, errorListener);
    }

    @Override
    public void accept(SqlQueryResult<? extends V> result) throws IOException {
        if (result.getData().isEmpty()) return;
        for(SequenceSetResults designSet: result.getData()) {
            // Null entries are skipped without any report.
            if (designSet == null) {
                continue;
            }
            String sequenceJSON = designSet.getSequenceJSON();
            String materialID = designSet.getMaterialID();
            String registrationID = designSet.getRegistrationID();
            // The set name is used for grouping and error messages but is not added to the
            // metadata here.
            importSequences(designSet.getSetID(), designSet.getSetName(), sequenceJSON, materialID, registrationID);
        }
    }

    /** convert the sequence data into documents and add the nucleotide ones */
    private void importSequences(String designSetID, String designSetName, String sequenceJson, String materialId,
                                 String registrationId) throws IOException {
        LumaMetadata annotation = new LumaMetadata()
                .withDesignSetId(designSetID)
                .withMaterialId(materialId)
                .withRegistrationId(registrationId);
        List<SequenceDocument> sequenceDocuments;
        try {
            // On an import failure the error is reported and the entry contributes no documents;
            // strict mode throws instead.
            sequenceDocuments = LumaUtilities.importSequenceJson(sequenceJson, annotation);
        } catch (DocumentImportException e) {
            reporter.reportInvalidSequenceJson(designSetName, materialId, registrationId, e);
            return;
        }
        for (SequenceDocument sequence : sequenceDocuments) {
            if (sequence instanceof AminoAcidSequenceDocument) {
                // reportNotOfType is given NUCLEOTIDE as the expected type, and the document is
                // not added.
                reporter.reportNotOfType(sequence, SequenceType.NUCLEOTIDE);
            } else {
                // Consecutive entries with the same set id land in one set document; a new id
                // flushes the previous set.
                addNucleotideDocument(designSetID, designSetName, (NucleotideSequenceDocument) sequence);
            }
        }
    }
}
