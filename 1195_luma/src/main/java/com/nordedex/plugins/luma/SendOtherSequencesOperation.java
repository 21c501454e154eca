/*
 * Submits arbitrary selected sequences to Luma as other sequences and records the returned ids on
 * each document. getOptions checks the Luma license and builds SendOtherSequencesOptions, which
 * validates sequence lengths. uploadDocuments then builds one export record per document with the
 * chosen design type and uploads them all in a single call. Afterwards it attaches the sequence id
 * and a timestamped history entry to each document.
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
import com.nordedex.plugins.luma.models.LumaMetaData;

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
        return GeneiousActionOptions
                .createSubmenuActionOptions(LumaActions.lumaAction,
                        new GeneiousActionOptions("Send Other Sequences...",
                                null, IconUtilities.getIconsFromPrefix("luma")))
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
        // Any kind of sequence document is accepted, one or more.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Without the Luma license the upgrade dialog is shown and the operation is cancelled
        // before any options exist.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new SendOtherSequencesOptions(documents);
    }

    @Override
    protected String getCancelledMessage() {
        return "<html><b>Unable to cancel</b><br><br>" +
                "Your submission was not canceled, all sequences were submitted and Luma details have" +
                " been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>" +
                "Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected List<AnnotatedPluginDocument> uploadDocuments(AnnotatedPluginDocument[] annotatedDocuments,
                                       ProgressListener progress, Options options)
            throws DocumentOperationException {
        // Requires options produced by getOptions; any other Options class fails the cast.
        SendOtherSequencesOptions sendSequencesOptions = (SendOtherSequencesOptions)options;
        CompositeProgressListener progressTracker = new CompositeProgressListener(progress, 2);
        progressTracker.beginSubtask("Preparing submission...");

        List<ExportData> exportData = new ArrayList<>();
        Map<AnnotatedPluginDocument, ExportData> documentEntries = new HashMap<>();

        LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forGeneious(sendSequencesOptions);
        // There is no cancellation check or warning step here: every selected document becomes a
        // record, and earlier Luma metadata does not prevent resubmission.
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            LumaMetaData metaData = builder.build(annotatedDocument);
            ExportData data = ExportData.forOtherSequences(annotatedDocument, sendSequencesOptions.getDesignType(), metaData);
            exportData.add(data);
            documentEntries.put(annotatedDocument, data);
        }

        progressTracker.beginSubtask("Submitting to Luma...");
        // Ids are written back only after this upload returns; if it throws, no document is
        // changed.
        uploadExportData(exportData);
        progressTracker.setComplete();

        // Each document's id comes from its own record in documentEntries. HashMap iteration
        // updates documents in no set order, and a history failure stops the loop with the earlier
        // documents already updated.
        for (AnnotatedPluginDocument annotatedDocument : documentEntries.keySet()) {
            // Only the sequence id is attached, unlike construct submissions, which also set the
            // set name and design set id.
            LumaDocuments.MetadataBuilder.forDocument(annotatedDocument)
                    .setSequenceId(documentEntries.get(annotatedDocument).id)
                    .attachSequenceMetadata();

            try {
                DocumentHistoryEntry entry = annotatedDocument.getDocumentHistory().createDocumentHistoryEntry();

                entry.addField("SendOtherSequencesOperation.Sent", "Sent to Luma Other Sequences", new Date().toString());

                annotatedDocument.getDocumentHistory().addHistoryEntry(entry);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to set history for document " + annotatedDocument.getName());
            }
        }
        // No new documents are produced; results live on the selected documents.
        return Collections.emptyList();
    }
}
