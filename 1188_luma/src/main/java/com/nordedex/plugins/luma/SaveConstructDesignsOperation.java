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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

/**
 * Dev-only variant of {@link SendConstructDesignsOperation} - re-uses that operation's UI and pipeline
 * but instead of performing the Luma upload, it converts each export's JSON back into documents and
 * saves them in a newly created subfolder of the folder containing the original document(s).
 */
public class SaveConstructDesignsOperation extends SendConstructDesignsOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenuActions.DEV_SUBMENU,
                new GeneiousActionOptions("Save Construct Designs Locally (Dev)...", null, IconUtilities.getIconsFromPrefix("luma"))).setInPopupMenu(false, 0.92);
    }

    @Override
    public String getHelp() {
        return "Dev tool: reconstructs the documents that would be sent to Luma and saves them to a local subfolder instead of uploading";
    }

    @Override
    protected void upload(UploadOperation.UploadResult uploadResult, ProgressListener progress) throws DocumentOperationException {
        // Replaces the upload step entirely, so no data reaches Luma and no upload tasks run.
        saveToLocalFolder(uploadResult.getExportData());
    }

    /**
     * Writes each of the supplied {@link ExportData}'s {@code sequenceJson} as one or more documents
     * into a newly created subfolder, named "SendConstructDesigns-&lt;uuid&gt;", of the folder that
     * contains the original document(s) the ExportData was derived from.
     */
    private static List<AnnotatedPluginDocument> saveToLocalFolder(List<ExportData> exportDataList) throws DocumentOperationException {
        // Resolved before the subfolder is created, so a mixed or unresolvable selection fails
        // without leaving an empty folder behind.
        WritableDatabaseService folder = findWritableFolder(exportDataList);

        // The random UUID gives each run a distinct subfolder, so repeated runs never collide.
        String subfolderName = "SendConstructDesigns-" + UUID.randomUUID();
        WritableDatabaseService writeFolder;
        try {
            writeFolder = folder.createChildFolder(subfolderName);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to create subfolder \"" + subfolderName + "\": " + e.getMessage(), e);
        }

        // Predicted translations borrow their name from the region that defines them
        Map<String, String> predictedTranslationIdToRegionName = buildRegionNameMap(exportDataList);

        List<AnnotatedPluginDocument> saved = new ArrayList<>();
        for (ExportData exportData : exportDataList) {
            // Exports with no sequence JSON are skipped and produce no documents.
            if (exportData.sequenceJson == null || exportData.sequenceJson.isBlank()) {
                continue;
            }
            List<SequenceDocument> sequenceDocs;
            try {
                sequenceDocs = LumaUtils.importSequenceJson(exportData.sequenceJson, new LumaDocumentMetadata());
            } catch (DocumentImportException e) {
                throw new DocumentOperationException("Failed to convert export data to valid Geneious documents: ", e);
            }

            String documentName = buildDocumentName(exportData, predictedTranslationIdToRegionName);
            for (SequenceDocument sequenceDoc : sequenceDocs) {
                AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDoc);
                // Every document imported from one export gets the same name, so a multi-document
                // export yields duplicate names.
                annotatedDoc.setName(documentName);
                try {
                    // Saving stops at the first failure; documents already written stay in the
                    // subfolder.
                    saved.add(writeFolder.addDocumentCopy(annotatedDoc, ProgressListener.EMPTY));
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException("Failed to save document \"" + annotatedDoc.getName() + "\": " + e.getMessage(), e);
                }
            }
        }
        return saved;
    }

    private static WritableDatabaseService findWritableFolder(List<ExportData> exportDataList) throws DocumentOperationException {
        // Each ExportData's urn points at the document it was derived from, so we can recover the
        // folder it lives in. All documents in the selection must come from the same folder.
        Set<WritableDatabaseService> folders = new LinkedHashSet<>();
        for (ExportData exportData : exportDataList) {
            // Entries whose urn is missing, malformed or no longer resolves to a document are
            // ignored, so they cannot make the selection fail.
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
            // Documents held in non-writable databases add no folder, so a selection made up only
            // of them ends in the "could not determine" error.
            if (source.getDatabase() instanceof WritableDatabaseService writable) {
                folders.add(writable);
            }
        }
        if (folders.isEmpty()) {
            throw new DocumentOperationException("Could not determine a writable folder for the input documents.");
        }
        if (folders.size() > 1) {
            // Fail rather than pick one of the folders arbitrarily
            throw new DocumentOperationException("The input documents span " + folders.size() + " folders; cannot create a single subfolder for them.");
        }
        // Exactly one folder is left at this point; the LinkedHashSet keeps folders in first-seen
        // order.
        return folders.iterator().next();
    }

    private static String buildDocumentName(ExportData exportData, Map<String, String> predictedTranslationIdToRegionName) {
        // Underscores in the enum name become spaces, e.g. Predicted_Translations gives
        // "(Predicted Translations)".
        String prefix = "(" + exportData.type.name().replace('_', ' ') + ")";
        String suffix;
        switch (exportData.type) {
            case Regions:
                suffix = buildRegionName(exportData);
                break;
            case Predicted_Translations:
                // Borrow the name from the region that defines the translation (without the
                // "(Regions) " prefix), falling back to the export data's own name.
                suffix = predictedTranslationIdToRegionName.getOrDefault(exportData.id, exportData.name);
                break;
            default:
                suffix = exportData.name;
                break;
        }
        // A null or blank suffix leaves the bare prefix rather than a trailing space.
        return suffix == null || suffix.isBlank() ? prefix : prefix + " " + suffix;
    }

    /**
     * Maps each region's {@code predictedTranslationId} to a descriptive name for that region
     * (e.g. "&lt;chain name&gt; &lt;region name&gt;"), so the predicted translation that the region
     * defines can borrow that name.
     */
    private static Map<String, String> buildRegionNameMap(List<ExportData> exportDataList) {
        Map<String, String> result = new HashMap<>();
        for (ExportData exportData : exportDataList) {
            if (exportData.type != ExportData.ExportDataType.Regions) {
                continue;
            }
            String predictedTranslationId = ExportData.getStringValueFromData(exportData, "predictedTranslationId");
            // If two regions share a translation id, the later region's name replaces the earlier
            // one.
            if (predictedTranslationId != null && !predictedTranslationId.isBlank()) {
                result.put(predictedTranslationId, buildRegionName(exportData));
            }
        }
        return result;
    }

    /**
     * A descriptive name for a region built from its stored {@code regionName} and {@code chainName}
     * - used by both the region document itself and the document for its predicted translation.
     */
    private static String buildRegionName(ExportData exportData) {
        String regionName = ExportData.getStringValueFromData(exportData, "regionName");
        if (regionName == null || regionName.isBlank()) {
            // Without a region name, the export's own name is used, which may be null.
            return exportData.name;
        }
        String chainName = ExportData.getStringValueFromData(exportData, "chainName");
        // The chain name is left out when the region name already contains it, e.g. chain "H1"
        // with region "H1 VH" stays "H1 VH".
        String name = (chainName == null || chainName.isBlank() || regionName.contains(chainName))
                ? regionName : chainName + " " + regionName;
        // For example, name "Ab1", chain "H1" and region "VH" give "Ab1 - H1 VH".
        return exportData.name == null || exportData.name.isBlank() ? name : exportData.name + " - " + name;
    }
}
