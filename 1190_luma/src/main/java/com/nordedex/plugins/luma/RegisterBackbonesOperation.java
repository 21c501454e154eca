/*
 * Registers the selected nucleotide sequences as backbones with Luma. `getOptions` first checks
 * the Luma licence. `processDocuments` then builds one export record per document, uploads the
 * whole batch through the inherited `uploadExportData`, and only afterwards writes each record's
 * id back into the document's Luma metadata together with a history entry. A map from each
 * document to its Payload carries the ids from the preparation step to that write-back. No new
 * documents are produced.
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
import com.nordedex.plugins.luma.models.SubmissionMetadata;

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
        // Places the action in the Luma submenu only, keeps it out of the popup menu and
        // workflows, and marks it as pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS, new GeneiousActionOptions("Register Backbones...", null,
                IconUtilities.getIconsFromPrefix("luma"))).setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Register backbones with Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit in practice.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Without the Luma licence, the upgrade dialog is shown and the Canceled exception ends
        // the operation before any options are built.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new RegisterBackbonesOptions(documents);
    }

    @Override
    protected String cancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details " +
                "have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String successMessage() {
        return "<html><b>Registration successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    /**
     * Nothing is transmitted here. The payload's `content` is stored as the sequence id and its
     * `charset` as the design set id in the document's Luma metadata. A timestamped history entry
     * then records the registration. An IOException while saving is rethrown as a
     * DocumentOperationException.
     */
    private void sendDocument(AnnotatedPluginDocument adp, Payload payload) throws DocumentOperationException {
        try {
            LumaMetadata.fromAnnotatedDocument(adp)
                    .withSequenceId(payload.content)
                    .withDesignSetId(payload.charset)
                    .saveToDocument(adp);
            DocumentHistoryEntry dhe = adp.getDocumentHistory().createDocumentHistoryEntry();
            dhe.addField("RegisterBackbonesOperation.Sent", "Sent to Luma Backbones", new Date().toString());
            adp.getDocumentHistory().addHistoryEntry(dhe);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> processDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Two equal progress parts: preparing the records and uploading them.
        final CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 2);

        overallProgress.beginSubtask("Preparing submission...");
        Map<AnnotatedPluginDocument, Payload> backboneIdToSequence = new HashMap<>();
        List<ExportData> exportData = prepareExportData(annotatedDocuments, overallProgress, backboneIdToSequence);

        overallProgress.beginSubtask("Submitting to Luma...");
        // The upload happens before any metadata is written, so if it throws, no input document
        // has been changed.
        uploadExportData(exportData);

        overallProgress.setComplete();

        // HashMap order is unspecified, so the documents are updated in no fixed order. A failure
        // partway leaves earlier documents updated and later ones untouched.
        for (var entry : backboneIdToSequence.entrySet()) {
            sendDocument(entry.getKey(), entry.getValue());
        }
        // Results live on the input documents as metadata, so no documents are returned.
        return Collections.emptyList();
    }

    private List<ExportData> prepareExportData(AnnotatedPluginDocument[] annotatedDocuments, CompositeProgressListener overallProgress,
            Map<AnnotatedPluginDocument, Payload> backboneIdToSequence) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();
        // Splits the preparation part evenly, one subtask per input document.
        final CompositeProgressListener progressInPreparation = new CompositeProgressListener(overallProgress, annotatedDocuments.length);
        // The builder is created once, and `build()` is called again for each document.
        LumaExportDataMetadataBuilder exportDataMetadataBuilder = LumaExportDataMetadataBuilder.forRegistration();
        for (AnnotatedPluginDocument adp : annotatedDocuments) {
            progressInPreparation.beginSubtask("Preparing " + adp.getName());
            // Cancellation is checked per document during preparation only. Once it is detected,
            // nothing has been uploaded yet.
            if (progressInPreparation.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // The check is against SequenceDocument, not the nucleotide type from the selection
            // signature, and a failure throws an unchecked IllegalArgumentException.
            if (!SequenceDocument.class.isAssignableFrom(adp.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + adp.getDocumentClass());
            }
            SubmissionMetadata submissionMetadata = exportDataMetadataBuilder.build();
            // Both the record and its genetic code table use the universal code and receive the
            // list of records built so far.
            ExportData backboneExportData = ExportData.forBackbone(exportData, adp, submissionMetadata,
                    ExportData.buildGeneticCodeTable(exportData, submissionMetadata, GeneticCode.UNIVERSAL), GeneticCode.UNIVERSAL);
            exportData.add(backboneExportData);
            // The new record's id is wrapped as the Payload that `sendDocument` later stores on
            // this document.
            backboneIdToSequence.put(adp, Payload.of(backboneExportData.id));
        }
        return exportData;
    }
}
