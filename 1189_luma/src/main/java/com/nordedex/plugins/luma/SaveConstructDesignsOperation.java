package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.ExportData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

/**
 * A development-only tool. Reconstructs the documents that {@link SendConstructDesignsOperation}
 * would upload and saves them into a locally created subfolder instead of sending them to Luma.
 */
public class SaveConstructDesignsOperation extends SendConstructDesignsOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                        LumaMenu.lumaActionOptions,
                        new GeneiousActionOptions("Save Construct Designs Locally (Dev)...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.92);
    }

    @Override
    public String getHelp() {
        return "Dev tool: reconstructs the documents that would be sent to Luma and saves them to a local subfolder instead of uploading";
    }

    /**
     * Replaces the upload with a local save, so metadataToSave is never applied to the input
     * documents.
     */
    @Override
    protected void uploadAndAttachMetadata(
            List<ExportData> data,
            Map<AnnotatedPluginDocument, AttachedMetadata> metadataToSave
    ) throws DocumentOperationException {
        saveLocallyInsteadOfUploading(data);
    }

    /**
     * Creates a uniquely-named subfolder in the folder of the input documents and writes the
     * reconstructed Geneious documents for every {@link ExportData} with a sequence into it.
     *
     * @return the newly-created documents
     */
    private static List<AnnotatedPluginDocument> saveLocallyInsteadOfUploading(List<ExportData> data) throws DocumentOperationException {
        // Resolved before the subfolder is created, so mixed or unresolvable inputs fail without
        // leaving an empty folder behind.
        WritableDatabaseService parentFolder = resolveSingleInputFolder(data);
        // A random UUID suffix keeps repeated runs from colliding with an existing subfolder name.
        String subfolderName = "SendConstructDesigns-" + UUID.randomUUID();

        WritableDatabaseService subfolder;
        try {
            subfolder = parentFolder.createChildFolder(subfolderName);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to create subfolder \"" + subfolderName + "\": " + e.getMessage(), e);
        }

        // Predicted translations are named after the region that references them via predictedTranslationId
        Map<String, String> regionNamesByTranslationId = mapRegionNamesByTranslationId(data);

        List<AnnotatedPluginDocument> created = new ArrayList<>();
        for (ExportData exportData : data) {
            // export data without a sequence JSON has no document to reconstruct
            if (exportData.sequenceJson == null || exportData.sequenceJson.isBlank()) {
                continue;
            }

            List<SequenceDocument> sequences;
            try {
                // One sequence JSON can yield several sequences; each becomes its own saved
                // document with the same name.
                sequences = LumaUtils.convertSequenceJsonToSequenceDocuments(
                        exportData.sequenceJson,
                        new LumaDocumentMetadata()
                );
            } catch (IOException | DocumentImportException e) {
                // Any conversion failure aborts the whole save, and documents already written to
                // the subfolder stay there.
                throw new DocumentOperationException("Failed to convert export data to valid Geneious documents: ", e);
            }

            for (SequenceDocument sequence : sequences) {
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                apd.setName(documentNameFor(exportData, regionNamesByTranslationId));
                try {
                    // The stored copy returned by the folder is collected, not the unsaved apd.
                    created.add(subfolder.addDocumentCopy(apd, ProgressListener.EMPTY));
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException("Failed to save document \"" + apd.getName() + "\": " + e.getMessage(), e);
                }
            }
        }
        return created;
    }

    /**
     * The input documents must all live in the same writable folder; a subfolder will be created in it.
     */
    private static WritableDatabaseService resolveSingleInputFolder(List<ExportData> data) throws DocumentOperationException {
        // A set, so many inputs from the same folder count once; insertion order keeps the error
        // count stable.
        Set<WritableDatabaseService> folders = new LinkedHashSet<>();
        for (ExportData exportData : data) {
            // Inputs without a URN, with a malformed URN, not found, or in a read-only database
            // are skipped rather than failing; only when none yields a folder does this throw.
            if (exportData.urn == null || exportData.urn.isBlank()) {
                continue; // no underlying document to take a folder from
            }
            URN urn;
            try {
                urn = new URN(exportData.urn);
            } catch (MalformedURNException ignored) {
                continue;
            }
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document == null) {
                continue;
            }
            DatabaseService database = document.getDatabase();
            if (database instanceof WritableDatabaseService) {
                folders.add((WritableDatabaseService) database);
            }
        }

        if (folders.isEmpty()) {
            throw new DocumentOperationException("Could not determine a writable folder for the input documents.");
        }
        // Exactly one distinct writable folder is accepted; e.g. inputs from two folders throw
        // with "span 2 folders".
        if (folders.size() > 1) {
            throw new DocumentOperationException(
                    "The input documents span " + folders.size() + " folders; cannot create a single subfolder for them.");
        }
        return folders.iterator().next();
    }

    /**
     * Derive a meaningful document name from an {@link ExportData} by combining a "(Type)" label with the export data's own name
     * (or, for regions, the region/chain name parsed from the attached metadata).
     */
    private static String documentNameFor(ExportData exportData, Map<String, String> regionNamesByTranslationId) {
        // e.g. Predicted_Translations gives the prefix "(Predicted Translations)".
        String typeLabel = exportData.type.name().replace('_', ' ');
        String prefix = "(" + typeLabel + ")";

        String name = switch (exportData.type) {
            case Regions -> regionDescriptiveName(exportData);
            // Falls back to the translation's own name when no region references its id.
            case Predicted_Translations -> regionNamesByTranslationId.getOrDefault(exportData.id, exportData.name);
            default -> exportData.name;
        };

        // A missing or blank name leaves just the bracketed type label.
        return (name == null || name.isBlank()) ? prefix : prefix + " " + name;
    }

    private static Map<String, String> mapRegionNamesByTranslationId(List<ExportData> data) {
        Map<String, String> namesByTranslationId = new HashMap<>();
        for (ExportData exportData : data) {
            if (exportData.type != ExportData.ExportDataType.Regions) {
                continue;
            }
            String translationId = ExportData.getStringValueFromData(exportData, "predictedTranslationId");
            // Ids are keyed by string; if two regions reference the same translation, the later
            // region in the list wins.
            if (translationId != null && !translationId.isBlank()) {
                namesByTranslationId.put(translationId, regionDescriptiveName(exportData));
            }
        }
        return namesByTranslationId;
    }

    /**
     * Builds "name - chainName regionName". The chain name is left out when missing or already part of the
     * region name, and the "name - " prefix when the region has no name. Without a region name, the region's name is used.
     */
    private static String regionDescriptiveName(ExportData region) {
        String regionName = ExportData.getStringValueFromData(region, "regionName");
        if (regionName == null || regionName.isBlank()) {
            return region.name;
        }
        String chainName = ExportData.getStringValueFromData(region, "chainName");
        // e.g. region "Heavy", regionName "CDR3", chainName "H1" gives "Heavy - H1 CDR3"; with
        // regionName "H1 CDR3" the chain is not repeated.
        String detail = chainName != null && !chainName.isBlank() && !regionName.contains(chainName) ? chainName + " " + regionName : regionName;
        return region.name != null && !region.name.isBlank() ? region.name + " - " + detail : detail;
    }
}
