/*
 * Document operation that registers one or more nucleotide sequences with Luma as backbones.
 * performUpload first builds export data for every selected document and keeps an upload result
 * for each. It then submits the whole batch with submitToLuma. Only after that does it write the
 * identifiers and a history entry onto each document. The license check in getOptions cancels the
 * operation before any options are shown. Progress is split into a preparation phase and a
 * submission phase.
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
        // Placed in the shared LumaMenu submenu; it is unavailable to workflows and marked as
        // pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.submenuOptions,
                new GeneiousActionOptions("Register Backbones...", null, IconUtilities.getIconsFromPrefix("luma")))
                        .setInPopupMenu(false, 0.51)
                        .setAvailableToWorkflows(false)
                        .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Register backbones with Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of nucleotide sequence documents, with a minimum of one.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Unlicensed users see the upgrade dialog, and throwing Canceled ends the operation before
        // an options dialog appears.
        if (!ProductTranslator.isLicensed()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new RegisterBackbonesOptions(documents);
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Registration successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    /**
     * Writes the id and lumaId from the upload result onto the document through
     * ImportRequestBuilder. It then appends a history entry stamped with the current time. An
     * IOException is wrapped in a DocumentOperationException.
     */
    private void recordSubmission(AnnotatedPluginDocument doc, UploadResult submission) throws DocumentOperationException {
        try {
            ImportRequestBuilder.forDocument(doc).withId(submission.id).withLumaId(submission.lumaId).applyTo(doc);
            final DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
            entry.addField("RegisterBackbonesOperation.Sent", "Sent to Luma Backbones", new Date().toString());
            doc.getDocumentHistory().addHistoryEntry(entry);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performUpload(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The progress bar has two equal subtasks: preparation, then submission.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 2);

        overallProgress.beginSubtask("Preparing submission...");
        // Filled by prepareSubmission with one result per document. It is a HashMap, so documents
        // are recorded in no particular order.
        Map<AnnotatedPluginDocument, UploadResult> uploadResults = new HashMap<>();
        List<ExportData> submissionData = prepareSubmission(annotatedPluginDocuments, overallProgress, uploadResults);


        overallProgress.beginSubtask("Submitting to Luma...");

        // Documents are changed only after submitToLuma returns; if it throws, the recording loop
        // below never runs.
        submitToLuma(submissionData);

        overallProgress.setComplete();

        for (Map.Entry<AnnotatedPluginDocument, UploadResult> entry : uploadResults.entrySet()) {
            recordSubmission(entry.getKey(), entry.getValue());
        }

        // Returns no new documents, because the selected ones are updated in place.
        return Collections.emptyList();
    }


    /**
     * The shared submissionData list is passed into both ExportData calls for each document and is
     * returned as the batch to submit.
     */
    private List<ExportData> prepareSubmission(AnnotatedPluginDocument[] annotatedPluginDocuments, CompositeProgressListener overallProgress, Map<AnnotatedPluginDocument, UploadResult> uploadResults) throws DocumentOperationException {
        List<ExportData> submissionData = new ArrayList<>();

        CompositeProgressListener progressByDocument = new CompositeProgressListener(overallProgress, annotatedPluginDocuments.length);

        // One builder serves the whole batch, with build called again for each document.
        LumaExportDataMetadataBuilder metadataBuilder = LumaExportDataMetadataBuilder.forRegistration();
        for (AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            progressByDocument.beginSubtask("Preparing " + doc.getName());

            // Cancellation is checked once per document, right after its subtask starts and before
            // that document is prepared.
            if (progressByDocument.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A document that is not a SequenceDocument aborts the whole batch with an unchecked
            // IllegalArgumentException, not a DocumentOperationException.
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit "+doc.getDocumentClass());
            }

            SubmissionMetadata metadata = metadataBuilder.build();
            // Both the genetic code table and the export use the universal genetic code, whatever
            // the document holds.
            ExportData data = ExportData.forBackbone(submissionData, doc, metadata,
                    ExportData.buildGeneticCodeTable(submissionData, metadata, GeneticCode.UNIVERSAL), GeneticCode.UNIVERSAL);
            // The upload result is keyed on the id assigned to this document's export data.
            uploadResults.put(doc, UploadResult.forId(data.id));
        }

        return submissionData;
    }
}
