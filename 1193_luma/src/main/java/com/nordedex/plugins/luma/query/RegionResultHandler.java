/*
 * Turns set-region rows into sequence documents and hands them to the batching base. The base
 * merges every region of a set into one list document per alphabet, named after the set and the
 * suffix given to the constructor. Unlike the grouping handler, region names only become
 * annotations here and do not split the output.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

public class RegionResultHandler extends BatchingResultHandler<SequenceSetsRegionResults> {

    public RegionResultHandler(RetrieveCallback callback, String nameSuffix, QueryOptions options) {
        super(callback, nameSuffix, options);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> result) throws IOException {
        if(result.getData().isEmpty()) {
            return;
        }
        for(SequenceSetsRegionResults results : result.getData()) {
            // Null rows in a page are skipped.
            if(results == null) {
                continue;
            }
            handleRegion(results);
        }
    }

    public void handleRegion(SequenceSetsRegionResults results) throws IOException {
        String setId = results.setId;
        String setName = results.setName;
        
        var regions = results.regions;
        // A row without a region struct adds nothing and does not close the open set.
        if(regions == null) {
            return;
        }
        
        String regionId = regions.regionId;
        String json = regions.sequenceJson;
        List<String> regionProteinIds = regions.proteinIds;
        String sequenceType = regions.sequenceType;
        String regionMaterialId = regions.primaryMaterialId;

        ImportRequestBuilder builder = new ImportRequestBuilder()
                .setRegistrationId(regionId)
                .setSetId(setId)
                .setProteinIds(regionProteinIds)
                .setPrimaryMaterialId(regionMaterialId)
                .setSetName(setName);

        List<SequenceDocument> importedDocuments;
        try {
            importedDocuments = ProductTranslator.translate(json, builder);
        }
        catch(DocumentImportException e) {
            // A translation failure is reported and only this row is dropped; documents already
            // collected for the set stay pending.
            helper.reportInvalidJson(setName, regionMaterialId, regionId, e);
            return;
        }
        for(SequenceDocument doc : importedDocuments) {
            // The region name is attached as an annotation, which is its only use in this handler.
            ProductTranslator.annotate(doc, regions.regionName, regionMaterialId);
            // A document is kept only when checkSequenceType returns false and isValidDocument
            // returns true; everything that isn't amino acid goes to the nucleotide list.
            if(!helper.checkSequenceType(doc, sequenceType, regionId) && helper.isValidDocument(doc)) {
                if(doc instanceof AminoAcidSequenceDocument) {
                    addAminoAcidDocument(setId, setName, (AminoAcidSequenceDocument)doc);
                }
                else {
                    addNucleotideDocument(setId, setName, (NucleotideSequenceDocument)doc);
                }
            }
        }
    }
}
