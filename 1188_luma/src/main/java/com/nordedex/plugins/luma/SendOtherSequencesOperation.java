/*
 * Prepares any sequence documents for upload to Luma as other sequences. Each document gets one
 * export record, built from the chosen sequence type and freshly built submission metadata, and a
 * deferred task that later writes the record id and a sent timestamp onto it. No warnings are
 * gathered and no confirmation step is given to UploadResult.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

import jebl.util.ProgressListener;

public class SendOtherSequencesOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return createActionOptions("Send Other Sequences...", 0.80d);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequences to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence documents of any kind, nucleotide or not.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        SequenceDocument.class,
                        1,
                        Integer.MAX_VALUE
                )
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Options createOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SendOtherSequencesOptions(documents);
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>" +
                "Your submission was not canceled, all sequences were submitted and Luma details have been attached to the" +
                " sequences as meta-data, accessible from the Info tab" +
                "</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>" +
                "Luma details have been attached to the sequences as meta-data, accessible from the Info tab" +
                "</html>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UploadResult prepareUpload(AnnotatedPluginDocument[] annotatedDocuments, Options optionsIn, ProgressListener progressListener) throws DocumentOperationException {
        SendOtherSequencesOptions options = (SendOtherSequencesOptions)optionsIn;
        final List<ExportData> exportData = new ArrayList<>();
        List<UploadTask> uploadTasks = new ArrayList<>();
        LumaExportDataMetadataBuilder exportDataMetadataBuilder = LumaExportDataMetadataBuilder.forGeneious(options);
        for(AnnotatedPluginDocument apd : annotatedDocuments) {
            // Submission metadata is built anew for each document from the same builder.
            SubmissionMetadata submissionMetadata = exportDataMetadataBuilder.build();
            final ExportData otherSequenceData = ExportData.forOtherSequences(exportData, apd, options.getSequenceType(), submissionMetadata);
            uploadTasks.add(new UploadTask(apd.getName(), () -> {
                // Starts from new metadata rather than the document's existing Luma metadata, as
                // the construct path does, and sets only the id.
                final LumaDocumentMetadata metadata = new LumaDocumentMetadata();
                metadata.setId(otherSequenceData.id).writeTo(apd);
                addMetadataField(apd, "SendOtherSequencesOperation.Sent", "Sent to Luma Other Sequences", new Date().toString());
            }));
        }
        // The two-argument form supplies no confirmation callback, so upload proceeds without
        // warning dialogs.
        return new UploadResult(exportData, uploadTasks);
    }
}
