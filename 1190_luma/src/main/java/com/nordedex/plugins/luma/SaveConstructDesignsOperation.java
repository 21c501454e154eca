package com.nordedex.plugins.luma;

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
 * Developer operation that runs the export pipeline of {@link SendConstructDesignsOperation},
 * but instead of uploading the gathered {@link ExportData} to Luma it reconstructs the documents
 * from each {@link ExportData}'s {@code sequenceJson} and saves them as Geneious documents in a
 * subfolder of the original input documents' folder.
 */
public class SaveConstructDesignsOperation extends SendConstructDesignsOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS, new GeneiousActionOptions("Save Construct Designs Locally (Dev)...", null,
                IconUtilities.getIconsFromPrefix("luma"))).setInPopupMenu(false, 0.92);
    }

    @Override
    public String getHelp() {
        return "Dev tool: reconstructs the documents that would be sent to Luma and saves them to a local " +
                "subfolder instead of uploading";
    }

    /**
     * Replaces the upload with a local save; the planned id map is ignored, so no Luma metadata is
     * written to the inputs.
     */
    @Override
    protected void submitExports(List<ExportData> exportDataList,
            Map<AnnotatedPluginDocument, Payload> plannedExportDataIdsPerAnnotatedPluginDocument)
            throws DocumentOperationException {
        saveConstructDesignsLocally(exportDataList);
    }

    /**
     * Reconstructs Geneious documents for each {@link ExportData} in the batch and saves them to a newly
     * created subfolder inside the folder that contains the input documents.
     */
    private static List<AnnotatedPluginDocument> saveConstructDesignsLocally(List<ExportData> exportDataList)
            throws DocumentOperationException {
        // Use the same folder that holds the input documents, so results stay next to the inputs.
        WritableDatabaseService parentFolder = findWritableFolder(exportDataList);

        // A random UUID suffix gives each run its own folder name, so repeated runs never collide.
        String subfolderName = "SendConstructDesigns-" + UUID.randomUUID();
        WritableDatabaseService subfolder;
        try {
            subfolder = parentFolder.createChildFolder(subfolderName);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to create subfolder \"" + subfolderName + "\": " + e.getMessage(), e);
        }

        // Map each predicted translation id to the name of the region that references it.
        Map<String, String> predictedTranslationNameById = buildPredictedTranslationMap(exportDataList);

        List<AnnotatedPluginDocument> savedDocuments = new ArrayList<>();
        for (ExportData exportData : exportDataList) {
            // Entries without sequence JSON have nothing to rebuild and are skipped instead of
            // failing.
            if (exportData.sequenceJson == null || exportData.sequenceJson.isBlank()) {
                continue;
            }
            List<SequenceDocument> sequenceDocuments;
            try {
                // The first import error stops the whole save; documents saved before it stay in
                // the subfolder.
                sequenceDocuments = LumaUtilities.importSequenceJson(exportData.sequenceJson, new LumaMetadata());
            } catch (IOException | DocumentImportException e) {
                throw new DocumentOperationException("Failed to convert export data to valid Geneious documents: ", e);
            }
            for (SequenceDocument sequenceDocument : sequenceDocuments) {
                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                // Every document rebuilt from one entry gets the same name.
                annotatedDocument.setName(buildDocumentName(exportData, predictedTranslationNameById));
                try {
                    savedDocuments.add(subfolder.addDocumentCopy(annotatedDocument, ProgressListener.EMPTY));
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException("Failed to save document \"" + annotatedDocument.getName() + "\": " + e.getMessage(), e);
                }
            }
        }
        return savedDocuments;
    }

    /**
     * Resolves the folder that contains the input documents (i.e. the parent folder of the document the
     * user selected for export).
     */
    private static WritableDatabaseService findWritableFolder(List<ExportData> exportDataList) throws DocumentOperationException {
        // A LinkedHashSet merges duplicate folders, so several inputs in one folder count once.
        Set<WritableDatabaseService> folders = new LinkedHashSet<>();
        for (ExportData exportData : exportDataList) {
            // Entries with a missing or malformed URN, or whose source document cannot be found,
            // are skipped; the lookup fails only when no entry yields a writable folder.
            if (exportData.urn == null || exportData.urn.isBlank()) {
                continue;
            }
            URN urn;
            try {
                urn = new URN(exportData.urn);
            } catch (MalformedURNException e) {
                continue;
            }
            AnnotatedPluginDocument source = DocumentUtilities.getDocumentByURN(urn);
            if (source == null) {
                continue;
            }
            if (source.getDatabase() instanceof WritableDatabaseService writableFolder) {
                folders.add(writableFolder);
            }
        }
        if (folders.isEmpty()) {
            throw new DocumentOperationException("Could not determine a writable folder for the input documents.");
        }
        // A single subfolder is created, so inputs spread over several folders are rejected rather
        // than being saved to one of them.
        if (folders.size() > 1) {
            throw new DocumentOperationException("The input documents span " + folders.size() + " folders; " +
                    "cannot create a single subfolder for them.");
        }
        return folders.iterator().next();
    }

    /**
     * Builds the full name of a reconstructed document, prefixed with the bracketed {@link ExportData.ExportDataType}.
     */
    private static String buildDocumentName(ExportData data, Map<String, String> predictedTranslationNameById) {
        // Underscores become spaces, for example Predicted_Translations gives "(Predicted
        // Translations)".
        String typePrefix = "(" + data.type.name().replace('_', ' ') + ")";
        String baseName = switch (data.type) {
            case Regions -> buildRegionName(data);
            // Predicted translations take the name of the region that references them, falling
            // back to their own name.
            case Predicted_Translations -> predictedTranslationNameById.getOrDefault(data.id, data.name);
            default -> data.name;
        };
        // With no usable base name the name is just the type prefix.
        if (baseName == null || baseName.isBlank()) {
            return typePrefix;
        }
        return typePrefix + " " + baseName;
    }

    /**
     * Builds a map of {@code predicted translation id -> region name} by scanning the Region export data.
     */
    private static Map<String, String> buildPredictedTranslationMap(List<ExportData> exportDataList) {
        Map<String, String> names = new HashMap<>();
        for (ExportData exportData : exportDataList) {
            // Only Region entries carry a predictedTranslationId; if two regions share one, the
            // later region's name wins.
            if (exportData.type != ExportData.ExportDataType.Regions) {
                continue;
            }
            String predictedTranslationId = ExportData.getStringValueFromData(exportData, "predictedTranslationId");
            if (predictedTranslationId == null || predictedTranslationId.isBlank()) {
                continue;
            }
            names.put(predictedTranslationId, buildRegionName(exportData));
        }
        return names;
    }

    /**
     * Builds a region's name as {@code <chainName> <regionName>} (the chain name is left out when the region
     * name already contains it), prefixed by {@code <name> - } when the export data has a name.
     */
    private static String buildRegionName(ExportData data) {
        String regionName = ExportData.getStringValueFromData(data, "regionName");
        if (regionName == null || regionName.isBlank()) {
            return data.name;
        }
        String chainName = ExportData.getStringValueFromData(data, "chainName");
        // The chain name is left out when the region name already contains it, e.g. chain "Heavy"
        // with region "Heavy CDR3" stays "Heavy CDR3".
        String baseName = (chainName == null || chainName.isBlank() || regionName.contains(chainName))
                ? regionName
                : chainName + " " + regionName;
        if (data.name == null || data.name.isBlank()) {
            return baseName;
        }
        return data.name + " - " + baseName;
    }
}
