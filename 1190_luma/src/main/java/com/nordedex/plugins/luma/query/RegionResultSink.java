/*
 * Turns pages of set region results into sequence documents grouped by design set. Each non-null
 * entry's region is imported from its sequence JSON with Luma metadata attached. Each document is
 * tagged with its primary region, checked against the declared sequence type and for invalid
 * residues, and then buffered by kind in DocumentResultSink.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaMetadata;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.List;

public class RegionResultSink extends DocumentResultSink<SequenceSetsRegionResults> {

    public RegionResultSink(RetrieveCallback callback, String queryLabel, QueryConfig errorListener) {
        super(callback, queryLabel, errorListener);
    }

    @Override
    public void accept(SqlQueryResult<? extends SequenceSetsRegionResults> result) throws IOException {
        if (result.getData().isEmpty()) return;
        for (SequenceSetsRegionResults sequenceSetsRegionResults : result.getData()) {
            // Null entries in a page are skipped without any report.
            if(sequenceSetsRegionResults==null) {
                continue;
            }
            acceptRegions(sequenceSetsRegionResults);
        }
    }

    public void acceptRegions(SequenceSetsRegionResults sequenceSetsRegionResults) throws IOException {
        String designSetId = sequenceSetsRegionResults.setId;
        String designSetName = sequenceSetsRegionResults.setName;
        Regions regions = sequenceSetsRegionResults.regions;
        // An entry without a region contributes nothing and is not reported.
        if (regions == null) return;
        String regionId = regions.regionId;
        String sequenceJson = regions.sequenceJson;
        List<String> proteinIds = regions.proteinIds;
        String sequenceType = regions.sequenceType;
        String primaryMaterialId = regions.primaryMaterialId;
        LumaMetadata annotation = new LumaMetadata()
                .withRegistrationId(regionId)
                .withDesignSetId(designSetId)
                .withProteinIds(proteinIds)
                .withMaterialId(primaryMaterialId)
                .withSetName(designSetName);

        List<SequenceDocument> sequenceDocuments;
        try {
            // On a JSON import failure the error is reported and the whole region is dropped; when
            // strict handling is on, the report throws instead.
            sequenceDocuments = LumaUtilities.importSequenceJson(sequenceJson, annotation);
        } catch (DocumentImportException e) {
            reporter.reportInvalidSequenceJson(designSetName, primaryMaterialId, regionId, e);
            return;
        }

        for (SequenceDocument sequenceDoc : sequenceDocuments) {
            LumaUtilities.setPrimaryRegionQualifier(sequenceDoc, regions.regionName, primaryMaterialId);

            // The type check runs first, so a mismatched document is reported only for its type
            // and is never validated; a mismatch or a failed validation skips just that document.
            if (reporter.reportTypeMismatch(sequenceDoc, sequenceType, regionId) || !reporter.validateDocument(sequenceDoc)) {
                continue;
            }

            // The set id routes the document into the current set buffer; a different id flushes
            // the previous set first.
            if (sequenceDoc instanceof AminoAcidSequenceDocument) {
                this.addAminoAcidDocument(designSetId, designSetName, (AminoAcidSequenceDocument) sequenceDoc);
            } else {
                this.addNucleotideDocument(designSetId, designSetName, (NucleotideSequenceDocument) sequenceDoc);
            }

        }
    }


}
