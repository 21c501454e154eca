/*
 * Submits any selected sequences to Luma as "other sequences", with none of the cloning analysis,
 * strict checks or confirmation dialogs of the construct operation. getOptions blocks the run when
 * the Luma licence feature is off. processDocuments builds one export record per document with
 * freshly built metadata and uploads them all in one call. Only then does it apply a LumaMetadata
 * carrying the uploaded record's id to each document and add a timestamped history entry. Progress
 * is split into preparation and submission halves.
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
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS, new GeneiousActionOptions(
                "Send Other Sequences...", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.8).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequences to submit them to Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any sequence document, not only nucleotide ones as the construct operation does,
        // one or more at a time.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE) };
    }

    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Without the licence feature the upgrade dialog is shown and Canceled is thrown instead
        // of returning options.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendOtherSequencesOptions(documents);
    }

    @Override
    protected String cancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted " +
                "and Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String successMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as " +
                "meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected List<AnnotatedPluginDocument> processDocuments(AnnotatedPluginDocument[] docs,
                                                             ProgressListener progressListener,
                                                             Options options) throws DocumentOperationException {

        // Assumes the options came from getOptions.
        SendOtherSequencesOptions sendOptions = (SendOtherSequencesOptions) options;

        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 2);
        overallProgress.beginSubtask("Preparing submission...");

        List<ExportData> exportData = new ArrayList<ExportData>();
        Map<AnnotatedPluginDocument, ExportData> docToExportData = new HashMap<AnnotatedPluginDocument, ExportData>();

        // One builder, configured from the options, serves every document, but a separate metadata
        // object is built for each one.
        LumaExportDataMetadataBuilder metadataBuilder = LumaExportDataMetadataBuilder.forGeneious(sendOptions);
        for (AnnotatedPluginDocument doc : docs) {
            SubmissionMetadata metadata = metadataBuilder.build();
            // The record returned for each document is kept so that its id can be used after the
            // upload; the sequence type comes from the options.
            ExportData seqData = ExportData.forOtherSequences(exportData, doc, sendOptions.getSequenceType(), metadata);
            docToExportData.put(doc, seqData);
        }

        overallProgress.beginSubtask("Submitting to Luma...");
        // The upload happens before any document is touched, so a failure here leaves every
        // document unchanged.
        uploadExportData(exportData);
        overallProgress.setComplete();

        // HashMap key order, so documents are processed in no particular order.
        for (AnnotatedPluginDocument doc : docToExportData.keySet()) {
            new LumaMetadata().withSequenceId(docToExportData.get(doc).id).removeFromDocument(doc);

            try {
                DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
                entry.addField("SendOtherSequencesOperation.Sent", "Sent to Luma Other Sequences", new Date().toString());
                doc.getDocumentHistory().addHistoryEntry(entry);
            } catch (IOException e) {
                // A history failure ends the loop, leaving later documents unprocessed even though
                // every record has already been uploaded.
                throw new DocumentOperationException("Failed to set history for document " + doc.getName());
            }
        }

        // No new documents are produced.
        return Collections.emptyList();
    }
}
