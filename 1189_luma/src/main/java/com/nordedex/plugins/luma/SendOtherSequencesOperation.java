/*
 * Menu operation that submits the selected sequence documents to Luma as other sequences.
 * getOptions checks the Luma licence and builds the options; runOperation then turns each document
 * into ExportData and uploads the collected list. Only after the upload does it write each new
 * submission ID as Luma metadata, plus a history entry, onto its document. Progress is split into
 * a preparation step and a submission step. No new documents are produced; the inputs are changed
 * in place.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendOtherSequencesOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions,
                new GeneiousActionOptions("Send Other Sequences...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.8)
                .setAvailableToWorkflows(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequences to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of sequence documents, from one up.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The licence check runs before the options are built, so an unlicensed user sees the
        // upgrade dialog and the operation is canceled before the documents are validated.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendOtherSequencesOptions(documents);
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected List<AnnotatedPluginDocument> runOperation(
            final AnnotatedPluginDocument[] annotatedDocuments,
            final ProgressListener progressListener,
            final Options options
    ) throws DocumentOperationException {
        SendOtherSequencesOptions otherSequencesOptions = (SendOtherSequencesOptions) options;

        // Two subtasks: each beginSubtask call below moves progress on to the next half of the
        // total.
        final CompositeProgressListener progressForTotal = new CompositeProgressListener(progressListener, 2);
        progressForTotal.beginSubtask("Preparing submission...");

        final List<ExportData> data = new ArrayList<>();
        Map<AnnotatedPluginDocument, ExportData> dataMapping = new HashMap<>();
        // One builder, driven by the chosen options, yields a fresh SubmissionMetadata for each
        // document.
        LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forGeneious(otherSequencesOptions);
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            SubmissionMetadata metadata = builder.build();
            // The shared data list is handed to every call, and that list is what gets uploaded.
            // The map keeps each document's ExportData so its id can be written back later; a
            // document listed twice keeps only the ExportData from its last call.
            ExportData documentData = ExportData.forOtherSequences(data, document, otherSequencesOptions.getDesignType(), metadata);
            dataMapping.put(document, documentData);
        }

        progressForTotal.beginSubtask("Submitting to Luma...");
        // Metadata is applied only after upload returns, so a failed upload leaves every document
        // unchanged.
        upload(data);
        progressForTotal.setComplete();

        for (AnnotatedPluginDocument document : dataMapping.keySet()) {
            // The fresh metadata carries only the submission ID of this document's ExportData
            // before it is applied.
            new LumaDocumentMetadata()
                    .withSubmissionId(dataMapping.get(document).id)
                    .clearAndApplyTo(document);

            try {
                DocumentHistoryEntry e = document.getDocumentHistory().createDocumentHistoryEntry();
                e.addField("SendOtherSequencesOperation.Sent", "Sent to Luma Other Sequences", new Date().toString());
                document.getDocumentHistory().addHistoryEntry(e);
            } catch (IOException e) {
                // A history failure stops the loop, but documents already visited keep their new
                // metadata; HashMap iteration order decides which documents those are.
                throw new DocumentOperationException("Failed to set history for document " + document.getName());
            }
        }

        // Returns no documents because the results are written onto the inputs.
        return Collections.emptyList();
    }
}
