/*
 * Registers the selected nucleotide sequences with Luma as backbones. runOperation has
 * prepareExportData build one backbone record per input, each using a genetic-code table built for
 * the universal code, and fill a map from document to UploadResult along the way. It then shows
 * any warnings for confirmation and sends the whole list in one submitToLuma call. Only after that
 * call returns does recordSubmission attach the Luma IDs and a history entry to each document,
 * using that map.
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
        // Puts the action in the Luma submenu rather than the popup menu, keeps it out of
        // workflows and marks it as a pro-only feature.
        return GeneiousActionOptions.createSubmenuActionOptions(ActionMenus.LUMA, new GeneiousActionOptions("Register Backbones...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Register backbones with Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of nucleotide sequence documents, from one upward.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // Without the Luma licence feature, the upgrade dialog is shown and Canceled is thrown, so
        // neither the options panel nor runOperation is reached.
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new RegisterBackbonesOptions(annotatedPluginDocuments);
    }

    @Override
    protected String getCancelFailureMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all " +
                "sequences were submitted and Luma details have been attached to the sequences as " +
                "meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Registration successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    /**
     * Writes the Luma id and design-set id onto the document, then appends a history entry stamped
     * with the current time. Unlike the construct operation, no name is attached. An IOException
     * from attaching is rethrown as a DocumentOperationException.
     */
    private void recordSubmission(AnnotatedPluginDocument doc, UploadResult uploadInfo) throws DocumentOperationException {
        try {
            LumaUploader.forDocument(doc)
                    .withId(uploadInfo.id)
                    .withDesignSetId(uploadInfo.designSetId)
                    .attachTo(doc);

            DocumentHistoryEntry dhe = doc.getDocumentHistory().createDocumentHistoryEntry();
            dhe.addField("RegisterBackbonesOperation.Sent", "Sent to Luma Backbones", new Date().toString());
            doc.getDocumentHistory().addHistoryEntry(dhe);

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> runOperation(
            AnnotatedPluginDocument[] inputs,
            ProgressListener progressListener,
            Options passedOptions
    ) throws DocumentOperationException {
        // Two equal subtasks, preparation and submission; the recording loop runs after
        // setComplete and is not tracked.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);

        // Step 1 - Collect and Translate document data
        progress.beginSubtask("Preparing submission...");

        List<String> warnings = new ArrayList<>();

        Map<AnnotatedPluginDocument, UploadResult> submissionInfos = new HashMap<>();

        // Besides returning the records to send, this fills submissionInfos with one entry per
        // input document.
        List<ExportData> exportData = prepareExportData(
                inputs,
                progress,
                submissionInfos
        );

        // A true result from confirmWarnings stops here before anything is sent, and the operation
        // returns no documents.
        if (confirmWarnings(warnings, "Register Backbones Warnings", "Preparation for registration produced the following warnings")) {
            return Collections.emptyList();
        }

        //last Step 2, submission
        progress.beginSubtask("Submitting to Luma...");
        // Everything goes in one call; if it throws, the loop below never runs and no document
        // receives Luma metadata.
        submitToLuma(exportData);
        progress.setComplete();

        //step 3 - if submission is successful, record submission id in documents
        for(Map.Entry<AnnotatedPluginDocument, UploadResult> entry : submissionInfos.entrySet()) {
            // HashMap iteration order is unspecified, so documents are recorded in no particular
            // order.
            recordSubmission(entry.getKey(), entry.getValue());
        }
        // Results live on the input documents as metadata, so no new documents are returned.
        return Collections.emptyList();
    }

    private List<ExportData> prepareExportData(AnnotatedPluginDocument[] inputs, CompositeProgressListener progress, Map<AnnotatedPluginDocument, UploadResult> submissionInfos) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();

        // Each input document gets an equal share of the preparation subtask's progress.
        CompositeProgressListener documentsProgress = new CompositeProgressListener(progress, inputs.length);
        // One builder serves every document; build() is called afresh for each one.
        LumaExportDataMetadataBuilder lumaMetaDataBuilder = LumaExportDataMetadataBuilder.forRegistration();
        for (AnnotatedPluginDocument doc : inputs) {
            documentsProgress.beginSubtask("Preparing " + doc.getName());
            // Cancellation is checked before each document, so a cancel during preparation throws
            // before anything is submitted.
            if (documentsProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + doc.getDocumentClass());
            }

            SubmissionMetadata submissionMetadata = lumaMetaDataBuilder.build();
            // Backbones always use the universal genetic code, whatever code the document itself
            // carries.
            ExportData geneticCodeTable = ExportData.buildGeneticCodeTable(exportData, submissionMetadata, GeneticCode.UNIVERSAL);
            ExportData backboneExportData = ExportData.forBackbone(exportData, doc,
                    submissionMetadata,
                    geneticCodeTable,
                    GeneticCode.UNIVERSAL
            );

            exportData.add(backboneExportData);
            // Only the record id is passed to UploadResult.of here, whereas the construct
            // operation also passes a name and design-set id.
            submissionInfos.put(doc, UploadResult.of(backboneExportData.id));
        }
        return exportData;
    }

}
