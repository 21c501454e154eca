/*
 * Collects region query rows. Each row carries a set and a region, and the region's sequence JSON
 * is parsed into documents. Those documents get the region's identifiers as notes, get the
 * primary-region qualifier, and are grouped by set ID. Each parsed document's kind must agree with
 * the row's declared sequence type, "AminoAcid" or "Nucleotide"; a mismatch throws
 * IllegalStateException and stops the page.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaUploader;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.List;

public class SequenceSetsRegionRetriever extends AbstractSequenceCollector<SequenceSetsRegionResults> {

    public SequenceSetsRegionRetriever(RetrieveCallback callback, String searchCriteria) {
        super(callback, searchCriteria);
    }

    @Override
    public void handleResult(SqlQueryResult<? extends SequenceSetsRegionResults> result) {
        // An empty page adds nothing; null rows are skipped one at a time.
        if(result.getData().isEmpty()) {
            return;
        }
        for(SequenceSetsRegionResults data : result.getData()) {
            if(data == null) {
                continue;
            }
            addRegion(data);
        }
    }

    /**
     * Rows without a regions object are ignored; the uploader carries the registration, set,
     * protein and material IDs that parseSequences applies as notes.
     */
    public void addRegion(SequenceSetsRegionResults data) {
        String setID = data.setId;
        String setName = data.setName;
        Regions regions = data.regions;
        if(regions == null) {
            return;
        }
        String regionID = regions.regionId;
        String sequenceJson = regions.sequenceJson;

        final List<String> proteinIds = regions.proteinIds;
        String sequenceType = regions.sequenceType;
        String materialID = regions.primaryMaterialId;

        LumaUploader uploader = new LumaUploader().withRegistrationId(regionID).withSetId(setID).withProteinIds(proteinIds).withMaterialId(materialID);
        final List<SequenceDocument> sequenceDocuments = LumaUtilities.parseSequences(sequenceJson,
                uploader);
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            // Marks the annotation named after the region with the primary material ID before the
            // document is grouped.
            LumaUtilities.setPrimaryRegion(sequenceDocument, regions.regionName, regions.primaryMaterialId);

            //The type of sequence_json should match the sequence_type
            if(sequenceDocument instanceof AminoAcidSequenceDocument) {
                if(!"AminoAcid".equals(sequenceType)) {
                    Logs.warning("The sequence_json(sequence_id = " + regionID + ") is AminoAcid, it does not match the expected type: " + sequenceType);
                    throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                }

                // Grouped under the set ID; the set name becomes the name of the resulting list
                // document.
                addAminoAcidDocument(setID, setName, (AminoAcidSequenceDocument)sequenceDocument);
            } else  {
                if(!"Nucleotide".equals(sequenceType)) {
                    Logs.warning("The sequence_json(sequence_id = " + regionID + ") is Nucleotide, it does not match the expected type: " + sequenceType);
                    throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                }
                addNucleotideDocument(setID, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }

}
