/*
 * Implements the Register Backbones action for one or more selected nucleotide sequences. It
 * checks the Luma license before showing RegisterBackbonesOptions, then lets uploadDocuments drive
 * the work through a two-part progress listener. prepareExportData turns each document into
 * ExportData and fills a map from document to MetadataEntry. uploadExportData then sends the whole
 * list, and afterwards each map entry is written back to its document. No new documents are
 * returned; the selected sequences themselves are updated.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.LumaMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RegisterBackbonesOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed under the shared Luma submenu, left out of the popup menu, hidden from workflows
        // and marked Pro only.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaActions.lumaAction, new GeneiousActionOptions("Register Backbones...",
        null, IconUtilities.getIconsFromPrefix("luma")))
        .setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Register backbones with Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts at least one nucleotide sequence document, with no upper limit below
        // Integer.MAX_VALUE.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The license is checked before any options appear; when it fails, the upgrade dialog is
        // shown and the operation is canceled.
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new RegisterBackbonesOptions(documents);
    }

    @Override
    protected String getCancelledMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Registration successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    private void submitDocument(AnnotatedPluginDocument document, MetadataEntry metadata) throws DocumentOperationException {
        try {
            LumaDocumentMetadata.MetadataBuilder metadataBuilder = null;
            metadataBuilder.forDocument(document)
                .setSequenceId(metadata.registrationId)
                .setDesignSetId(metadata.label)
                .attach();

            // A history entry under the key RegisterBackbonesOperation.Sent records the moment of
            // sending as the current Date's toString text.
            DocumentHistoryEntry lumaEntry = document.getDocumentHistory().createDocumentHistoryEntry();
            lumaEntry.addField(RegisterBackbonesOperation.class.getSimpleName() + ".Sent", "Sent to Luma Backbones", new Date().toString());
            document.getDocumentHistory().addHistoryEntry(lumaEntry);
        } catch (IOException e) {
            // The IOException is wrapped, so callers only have to handle
            // DocumentOperationException.
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> uploadDocuments(AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The progress is split into two subtasks: preparation and submission.
        final CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask("Preparing submission...");

        final ArrayList<String> warnings = new ArrayList<>();
        // Filled by prepareExportData with one entry per document, and read only after the upload,
        // so documents are updated only once the batch has been sent.
        Map<AnnotatedPluginDocument, MetadataEntry> entries = new HashMap<>();
        final List<ExportData> exportData = prepareExportData(annotatedDocuments, progress, entries);
        // When confirmContinue returns true, the operation ends with an empty result before
        // anything is uploaded.
        if(confirmContinue(warnings, "Register Backbones Warnings", "Preparation for registration produced the following warnings")) {
            return Collections.emptyList();
        }

        progress.beginSubtask("Submitting to Luma...");
        uploadExportData(exportData );
        progress.setComplete();

        // HashMap iteration order is unspecified, so the documents are updated in no fixed order.
        for (Map.Entry<AnnotatedPluginDocument, MetadataEntry> entry : entries.entrySet()) {
            submitDocument(entry.getKey(), entry.getValue());
        }


        // The result is always empty because the changes are made to the existing documents.
        return Collections.emptyList();
    }

    private List<ExportData> prepareExportData(AnnotatedPluginDocument[] annotatedDocuments,
                                               CompositeProgressListener progress, Map<AnnotatedPluginDocument, MetadataEntry> entries) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();

        // Splits the preparation subtask into one slot per document; with 4 documents, for
        // example, each gets a quarter.
        CompositeProgressListener perDocumentProgress = new CompositeProgressListener(progress, annotatedDocuments.length);
        final LumaExportDataMetadataBuilder metadataBuilder = LumaExportDataMetadataBuilder.forRegistration();
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            perDocumentProgress.beginSubtask("Preparing " + annotatedDocument.getName());
            // Cancellation is checked before each document is prepared, so canceling here stops
            // the operation before any upload.
            if(perDocumentProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(!SequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                // This exception is unchecked and is not wrapped in DocumentOperationException.
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + annotatedDocument.getDocumentClass());
            }
            LumaMetaData metaData = metadataBuilder.build(annotatedDocument);
            // Both buildGeneticCodeTable and forBackbone receive the list of earlier ExportData.
            // The new item is appended only after forBackbone returns, so neither call sees the
            // current document in that list.
            final Map<String, Integer> geneticCodeTable = ExportData.buildGeneticCodeTable(exportData, metaData, GeneticCode.UNIVERSAL);
            ExportData newExportData = ExportData.forBackbone(exportData, annotatedDocument, metaData, geneticCodeTable, GeneticCode.UNIVERSAL);
            exportData.add(newExportData);

            // The document is mapped to an entry built from the new export id, which is used later
            // when the document is updated.
            entries.put(annotatedDocument, MetadataEntry.of(newExportData.id));
        }
        return exportData;
    }

}
