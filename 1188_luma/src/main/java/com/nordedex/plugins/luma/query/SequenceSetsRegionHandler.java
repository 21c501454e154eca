/*
 * Turns each row of a region search page into imported sequence documents for the retrieve
 * callback. For each non-null row that has a region, it drops repeated region IDs and parses the
 * region's sequence JSON with metadata from the row. It then marks the primary region and keeps
 * documents whose kind matches the declared type and whose residues are valid. Both nucleotide and
 * amino acid documents can be added, and each is named after the region name when one is given.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequenceSetsRegionHandler implements ResultHandler<SequenceSetsRegionResults> {
    private final ResultErrorReporter errorReporter;
    private final RetrieveCallback callback;
    private final String label;
    private final SearchTermMatcher matcher;
    /**
     * Lasts as long as the handler, so repeats are caught across all pages of a search.
     */
    private final Set<String> seenRegionIds = new HashSet<>();

    public SequenceSetsRegionHandler(RetrieveCallback callback, String label, ImportOptions importOptions,
                                     SearchTermMatcher matcher) {
        this.errorReporter = new ResultErrorReporter(importOptions);
        this.callback = callback;
        this.label = label;
        this.matcher = matcher;
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> sqlQueryResult) throws IOException {
        if (sqlQueryResult.getData().isEmpty()) {
            return;
        }
        for (SequenceSetsRegionResults v : sqlQueryResult.getData()) {
            if (v == null) {
                continue;
            }
            processRegion(v);
        }
    }

    private void processRegion(SequenceSetsRegionResults result) throws IOException {
        Regions region = result.regions;
        // A row without a region has nothing to import.
        if (region == null) {
            return;
        }
        String setId = result.setId;
        String setName = result.setName;
        String regionId = region.regionId;
        String materialId = region.primaryMaterialId;
        String declaredType = region.sequenceType;
        boolean matchByName = matcher.matches(setName);

        // Skip region IDs already seen, unless the set name matches the search term
        if (seenRegionIds.contains(regionId) && !matchByName) {
            return;
        } else {
            seenRegionIds.add(regionId);
        }

        // The region ID is stored as the registration ID, alongside the region's protein IDs.
        var metadata = new LumaDocumentMetadata()
                .setRegistrationId(regionId)
                .setSetId(setId)
                .setProteinIds(region.proteinIds)
                .setMaterialId(materialId)
                .setSetName(setName);

        List<SequenceDocument> docs;
        try {
            docs = LumaUtils.importSequenceJson(region.sequenceJson, metadata);
        } catch (DocumentImportException e) {
            // The set name takes the place of the insert name in the message. In strict mode the
            // reporter throws and ends the page.
            errorReporter.reportInvalidJson(setName, materialId, regionId, e);
            return;
        }

        // Example: region name CDS gives names like "ins1 (CDS)"; a null or blank region name
        // falls back to the label.
        String suffix = (region.regionName == null || region.regionName.isBlank()) ? label : region.regionName;

        for (SequenceDocument doc : docs) {
            // Applied before the checks, so it also touches documents that are then rejected.
            LumaUtils.setPrimaryRegion(doc, region.regionName, materialId);
            // The declared type must be exactly AminoAcid or Nucleotide. A null or differently
            // spelled value counts as a mismatch, and the document is skipped.
            if (errorReporter.checkDeclaredType(doc, declaredType, regionId)) {
                continue;
            }
            if (!errorReporter.isValid(doc)) {
                continue;
            }
            addDocument(region.name, materialId, suffix, doc);
        }
    }


    private void addDocument(String insertName, String materialId, String suffix, SequenceDocument document) {
        LumaDocumentMetadata metadata = LumaDocumentMetadata.forDocument(document);

        var newDoc = DocumentUtilities.createAnnotatedPluginDocument(document);

        // Prefer insert name, fall back to material ID
        String baseName = null;
        if (insertName != null && !insertName.isBlank()) {
            baseName = insertName;
        } else if (materialId != null && !materialId.isBlank()) {
            baseName = materialId;
        }
        // Example: name ins1 with suffix CDS gives "ins1 (CDS)"; with no name and no material ID,
        // the result is just "CDS".
        newDoc.setName(baseName != null ? baseName + " (" + suffix + ")" : suffix);

        metadata.applyTo(newDoc);
        callback.add(newDoc, Collections.emptyMap());
    }

    @Override
    public void finish() {}
}
