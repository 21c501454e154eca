/*
 * Turns result rows that each hold one region of a sequence set into sequence documents. Each
 * row's sequence JSON is parsed with the region id, set id and protein ids attached as Luma
 * metadata. Each parsed sequence is checked against the row's declared sequence type and then
 * handed to the collector, grouped under its set id.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaDocuments;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.List;

public class RegionResultHandler extends SequenceDocumentCollector<SequenceSetsRegionResults> {

    public RegionResultHandler(RetrieveCallback callback, String setName) {
        super(callback, setName);
    }

    @Override
    public void onResult(SqlQueryResult<? extends SequenceSetsRegionResults> results) {
        if (results.getData().isEmpty()) {
            return;
        }
        for (SequenceSetsRegionResults row : results.getData()) {
            // Null rows are skipped rather than failing the page.
            if (row == null) {
                continue;
            }
            handleRegion(row);
        }
    }

    public void handleRegion(
            SequenceSetsRegionResults regionResults
    ) {
        String setId = regionResults.setId;
        String setName = regionResults.setName;
        Regions region = regionResults.regions;

        // A row without region data contributes nothing.
        if (region == null) {
            return;
        }
        String sequenceId = region.regionId;
        String sequenceJson = region.sequenceJson;
        List<String> proteinIds = region.proteinIds;
        String sequenceType = region.sequenceType;

        // The set name is not part of this metadata; it only names the list document built in
        // finish.
        List<SequenceDocument> sequenceDocs = LumaDocuments.parseSequences(sequenceJson,
                LumaDocuments.MetadataBuilder.create()
                        .setSequenceId(sequenceId)
                        .setDesignSetId(setId)
                        .setProteinIds(proteinIds));
        for (SequenceDocument sequenceDoc : sequenceDocs) {
            // Amino acid sequences must come from rows typed "AminoAcid", and all others from rows
            // typed "Nucleotide"; a mismatch throws and abandons the rest of this page.
            if (sequenceDoc instanceof AminoAcidSequenceDocument) {
                if (!"AminoAcid".equals(sequenceType)) {
                    Logs.warning("The sequence_json(sequence_id = " + sequenceId + ") is AminoAcid, it does not match the expected type: " + sequenceType);
                    throw new IllegalStateException(
                            "The type of sequence_json does not matched with the sequence_type column");
                }
                addAminoAcidDocument(setId, setName, (AminoAcidSequenceDocument) sequenceDoc);
            } else {
                if (!"Nucleotide".equals(sequenceType)) {
                    Logs.warning("The sequence_json(sequence_id = " + sequenceId + ") is AminoAcid, it does not match the expected type: " + sequenceType);
                    throw new IllegalStateException(
                            "The type of sequence_json does not matched with the sequence_type column");
                }
                // Any sequence that is not amino acid is treated as nucleotide here.
                addNucleotideDocument(setId, setName, (NucleotideSequenceDocument) sequenceDoc);
            }
        }
    }

}
