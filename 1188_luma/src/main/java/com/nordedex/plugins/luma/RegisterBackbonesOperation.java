/*
 * Prepares a Luma backbone registration from the selected nucleotide sequence documents and
 * supplies the dialog, help text and result messages for it. prepareUpload walks the documents in
 * order. For each one it builds registration metadata and export data using the universal genetic
 * code, and queues a task that later stamps the document with its Luma ID. The export list and the
 * task list are returned together as one UploadResult, leaving the actual sending to the inherited
 * upload pipeline.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RegisterBackbonesOperation extends UploadOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return createActionOptions("Register Backbones...", 0.51);
    }

    @Override
    public String getHelp() {
        return "Register backbones with Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of nucleotide sequence documents can be selected, but at least one is
        // required.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    protected Options createOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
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

    private static void markAsSent(AnnotatedPluginDocument document, String externalId) throws DocumentOperationException {
        // This overwrites any earlier Luma ID with the new one and resets the detail to an empty
        // string, so a resubmitted backbone keeps only its latest registration.
        LumaDocumentMetadata.of(document).withId(externalId).withDetail("").saveTo(document);
        // The send time is stored under its own metadata key, separate from the Luma ID record.
        setMetadataValue(document, "RegisterBackbonesOperation.Sent", "Sent to Luma Backbones", new Date().toString());
    }

    @Override
    protected UploadResult prepareUpload(AnnotatedPluginDocument[] documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        List<ExportData> exportData = new ArrayList<>();
        List<UploadTask> uploadTasks = new ArrayList<>();
        // Progress is split evenly, with one subtask per document; five documents give each one a
        // fifth of the bar.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, documents.length);

        LumaExportDataMetadataBuilder metadataBuilder = LumaExportDataMetadataBuilder.forRegistration();

        for (AnnotatedPluginDocument document : documents) {
            compositeProgress.beginSubtask("Preparing " + document.getName());
            // Cancellation is checked as each document starts, so a cancel during preparation
            // throws before that document gets an export entry or an upload task.
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Any non-sequence document aborts the whole preparation with an unchecked exception
            // rather than being skipped.
            if (!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + document.getDocumentClass());
            }

            // A fresh SubmissionMetadata is built for each document from the single registration
            // builder.
            SubmissionMetadata metadata = metadataBuilder.build();
            // The same exportData list is passed to both calls and is later returned in the
            // UploadResult.
            ExportData exportDatum = ExportData.forBackbone(exportData, document, metadata, ExportData.buildGeneticCodeTable(exportData, metadata, GeneticCode.UNIVERSAL), GeneticCode.UNIVERSAL);

            // The lambda defers the metadata write and captures this document and its export
            // entry's ID; each task is labelled with the document's name.
            uploadTasks.add(new UploadTask(document.getName(), () -> markAsSent(document, exportDatum.id)));
        }

        return new UploadResult(exportData, uploadTasks);
    }
}
