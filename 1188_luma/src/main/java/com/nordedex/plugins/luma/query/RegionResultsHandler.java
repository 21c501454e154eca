/*
 * Decodes each row's sequence JSON with metadata for its region, set, material and protein ids,
 * filters the resulting sequences, and passes them to the base class's per-set buffers. Every
 * region of a set therefore merges into at most one protein and one nucleotide document. Unlike
 * GroupedRegionResultsHandler, it does not group by region name, and it skips null rows and rows
 * without a regions struct.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

/**
 * Result handler for region fetches.
 * Groups incoming sequences by set and emits one document per set and sequence type
 * (named "&lt;set name&gt; - &lt;query name&gt;").
 */
public class RegionResultsHandler extends AbstractResultHandler<SequenceSetsRegionResults> {

    public RegionResultsHandler(RetrieveCallback retrieveCallback, String displayName, ImportOptions options) {
        super(retrieveCallback, displayName, options);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> queryResult) throws IOException {
        if (queryResult.getData().isEmpty()) {
            return;
        }

        for (SequenceSetsRegionResults regionResults : queryResult.getData()) {
            // Null entries in a page are ignored instead of failing the whole page.
            if (regionResults == null) {
                continue;
            }

            handleRegionResults(regionResults);
        }
    }

    /**
     * Because it is public, this method can also be called with a single row. It uses the same set
     * buffers as handleResults, so such calls must still keep a set's rows together.
     */
    public void handleRegionResults(SequenceSetsRegionResults sequenceSetRegionSearchResult) throws IOException {
        String setId = sequenceSetRegionSearchResult.setId;
        String setName = sequenceSetRegionSearchResult.setName;

        var regions = sequenceSetRegionSearchResult.regions;
        if (regions == null) {
            return;
        }

        var regionId = regions.regionId;
        var json = regions.sequenceJson;
        var proteinIds = regions.proteinIds;
        var declaredType = regions.sequenceType;
        var primaryMaterialId = regions.primaryMaterialId;

        var metadata = new LumaDocumentMetadata()
                .withRegionId(regionId)
                .withSetId(setId)
                .withProteinIds(proteinIds)
                .withMaterialId(primaryMaterialId)
                .withSetName(setName);

        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = LumaUtils.importSequenceJson(json, metadata);
        } catch (DocumentImportException e) {
            // An undecodable row is reported and contributes nothing; processing continues with
            // the next row.
            resultFilter.reportInvalidJson(setName, primaryMaterialId, regionId, e);
            return;
        }
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            // The region name is set on each sequence before the type and validity checks run.
            LumaUtils.setPrimaryRegion(sequenceDocument, regions.regionName, primaryMaterialId);
            // A sequence must pass both the declared-type check and isValid to be buffered; a
            // rejected one is dropped, and the loop continues.
            if (resultFilter.checkDeclaredType(sequenceDocument, declaredType, regionId)) {
                continue;
            }
            if (!resultFilter.isValid(sequenceDocument)) {
                continue;
            }
            // Any document that is not an amino acid sequence takes the nucleotide path, where the
            // cast requires it to be a NucleotideSequenceDocument.
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                addAminoAcidSequence(setId, setName, (AminoAcidSequenceDocument) sequenceDocument);
            } else {
                addNucleotideSequence(setId, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }
}
