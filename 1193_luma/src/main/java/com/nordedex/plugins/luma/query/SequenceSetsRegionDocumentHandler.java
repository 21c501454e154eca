/*
 * Turns rows of a sequence-set region search into sequence documents. Each row's Regions entry is
 * imported from its sequence JSON with the set, region, protein and material ids. Rows without
 * regions are skipped and unreadable JSON is reported. Each resulting document gets its region
 * name applied, is checked against the declared sequence type and for invalid residues, and is
 * then added to the retrieve callback. Errors go through a LumaErrorHandler, which may throw in
 * strict mode.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.SequenceJsonImporter;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class SequenceSetsRegionDocumentHandler implements QueryResultHandler<SequenceSetsRegionResults> {
    private final LumaErrorHandler errorHandler;
    private final RetrieveCallback callback;
    private final String label;

    public SequenceSetsRegionDocumentHandler(RetrieveCallback callback, String label, QueryOptions options) {
        this.errorHandler = new LumaErrorHandler(options);
        this.callback = callback;
        this.label = label;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> results) throws IOException {
        if (results.getData().isEmpty()) {
            return;
        }

        for (SequenceSetsRegionResults region : results.getData()) {
            if (region == null) {
                continue;
            }

            importRegionResult(region);

        }
    }

    private void importRegionResult(SequenceSetsRegionResults regionResult) throws IOException {
        Regions regions = regionResult.regions;
        // A row without a Regions entry is dropped without any error report.
        if (regions == null) {
            return;
        }

        String setId = regionResult.setId;
        String setName = regionResult.setName;

        String regionId = regions.regionId;
        String materialId = regions.primaryMaterialId;
        String regionsSequenceType = regions.sequenceType;

        // The region id is stored as the registration id.
        ImportRequestBuilder requestBuilder = new ImportRequestBuilder()
                .withRegistrationId(regionId)
                .withSetId(setId)
                .withProteinIds(regions.proteinIds)
                .withMaterialId(materialId)
                .withSetName(setName);

        List<SequenceDocument> sequenceDocuments;
        try {
            sequenceDocuments = SequenceJsonImporter.importSequences(regions.sequenceJson, requestBuilder);
        } catch (DocumentImportException e) {
            // The set name, not the region name, is the title of this report.
            errorHandler.reportInvalidJson(setName, materialId, regionId, e);
            return;
        }

        // The display label falls back to the handler label when the region has no name.
        // applyRegionName below still receives the raw region name, which may be blank.
        String regionName = regions.regionName != null && !regions.regionName.isBlank()
                ? regions.regionName : label;
        for (SequenceDocument document : sequenceDocuments) {
            SequenceJsonImporter.applyRegionName(document, regions.regionName, materialId);

            // True means the actual type differs from regions.sequenceType. The mismatch has
            // already been reported, so the document is skipped. Unlike the insert handler, both
            // amino acid and nucleotide documents can pass.
            if (errorHandler.checkSequenceType(document, regionsSequenceType, regionId)) {
                continue;
            }

            if (!errorHandler.isValidDocument(document)) {
                continue;
            }

            addRegionDocument(regions.name, materialId, regionName, document);
        }
    }

    /**
     * Naming works as in the insert handler, with the region label in parentheses. Name "Kinase"
     * with region "VH" gives "Kinase (VH)", a blank name with material "M7" gives "M7 (VH)", and
     * both blank give "VH".
     */
    private void addRegionDocument(String name, String materialId, String label, SequenceDocument doc) {
        ImportRequestBuilder importRequestBuilder = ImportRequestBuilder.fromDocument(doc);
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);

        String preferredName = null;
        if (name != null && !name.isBlank()) {
            preferredName = name;
        } else if (materialId != null && !materialId.isBlank()) {
            preferredName = materialId;
        }

        annotatedDoc.setName(preferredName != null ? preferredName + " (" + label + ")" : label);
        importRequestBuilder.applyTo(annotatedDoc);
        callback.add(annotatedDoc, Collections.emptyMap());
    }

    /**
     * Documents go to the callback as each row is handled, so nothing is left to flush.
     */
    @Override
    public void finish() {

    }
}
