/*
 * Turns each row of a paged sequence-set region query into amino-acid or nucleotide documents
 * attached to that row's set. handleSequencingResults reads the row's Regions entry and builds
 * metadata with the region id in the registration slot, plus set, protein and primary material
 * ids. It then converts the sequence JSON through LumaUtils. Each document has its primary
 * annotation tagged with the material id and must pass two checks in the inherited errorReporter
 * before it is added according to its actual class.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

public class SequenceSetRegionHandler extends SequenceSetResultHandler<SequenceSetsRegionResults> {

    public SequenceSetRegionHandler(
            RetrieveCallback callback,
            String setTypeName,
            QueryResultErrorAggregator errorAggregator
    ) {
        super(callback, setTypeName, errorAggregator);
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> results) throws IOException {
        if (results.getData().isEmpty()) {
            return;
        }
        for (SequenceSetsRegionResults sequencingResult : results.getData()) {
            if (sequencingResult == null) {
                continue;
            }
            handleSequencingResults(sequencingResult);
        }
    }

    public void handleSequencingResults(SequenceSetsRegionResults sequencingResult) throws IOException {
        String setId = sequencingResult.setId;
        String setName = sequencingResult.setName;
        Regions region = sequencingResult.regions;
        // A row without a region is skipped without recording an error, unlike a conversion
        // failure.
        if (region == null) {
            return;
        }
        String sequenceId = region.regionId;
        String sequenceJson = region.sequenceJson;
        List<String> proteinIds = region.proteinIds;
        String sequenceType = region.sequenceType;
        String primaryMaterialId = region.primaryMaterialId;

        LumaDocumentMetadata metadata = new LumaDocumentMetadata()
                .withRegistrationId(sequenceId)
                .withDesignSetId(setId)
                .withProteinIds(proteinIds)
                .withMaterialId(primaryMaterialId)
                .withSetName(setName);
        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = LumaUtils.convertSequenceJsonToSequenceDocuments(sequenceJson, metadata);
        } catch (DocumentImportException e) {
            // Reported under the set name with the region id as the registration id; the whole
            // region is dropped.
            errorReporter.recordSequenceJsonConversionFailure(setName, primaryMaterialId, sequenceId, e);
            return;
        }
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            // Tagging comes before the checks, so it acts on every converted document, including
            // ones that are then rejected.
            LumaUtils.identifyAndTagPrimaryAnnotationWithMaterialId(sequenceDocument, region.regionName, primaryMaterialId);
            // If a declared-type mismatch is recorded, residue validation is skipped, so each
            // document gets at most one error here; either failure drops only that document and
            // keeps its siblings.
            if (
                    errorReporter.recordIfDeclaredTypeMismatch(sequenceDocument, sequenceType, sequenceId) ||
                            !errorReporter.isDocumentValid(sequenceDocument)
            ) {
                continue;
            }
            // The document's class decides which add method is used, and the mismatch check has
            // already matched that class against the declared sequenceType.
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                addAminoAcidSequence(setId, setName, (AminoAcidSequenceDocument) sequenceDocument);
            } else {
                addNucleotideSequence(setId, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }
}
