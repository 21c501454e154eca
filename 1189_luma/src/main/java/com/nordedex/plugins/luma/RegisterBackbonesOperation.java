/*
 * Menu operation that registers selected nucleotide sequences as backbones. getOptions refuses to
 * run without the gated licence feature. runOperation prepares one ExportData per document,
 * together with a genetic-code table, and sends everything in a single upload. Only after the
 * upload returns does it write the submission and design-set ids and a history entry onto each
 * input document. The operation creates no new documents; its result is the metadata added to the
 * selected ones.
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
        // Placed in the plugin's own submenu, kept out of workflows, and limited to pro use.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions, new GeneiousActionOptions("Register Backbones...", null,
                IconUtilities.getIconsFromPrefix("luma")))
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
        // The binary literal 0b1 is a minimum of one document, with no practical upper bound.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 0b1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Without the licence, the upgrade dialog is shown and Canceled is thrown, so no options
        // are built and the operation does not run.
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        return new RegisterBackbonesOptions(documents);
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted and Luma details have been " +
                "attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Registration successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    /**
     * Reads any metadata already on the document, overwrites only the submission id and design-set
     * id from the AttachedMetadata, writes the result back, and then adds a history entry stamped
     * with the current time. An IOException is rethrown as DocumentOperationException.
     */
    private void attachMetadataToDocument(AnnotatedPluginDocument doc, AttachedMetadata metadata) throws DocumentOperationException {
        try {
            LumaDocumentMetadata.readFromApd(doc)
                    .withSubmissionId(metadata.sequenceId)
                    .withDesignSetId(metadata.designSetId)

                    .applyTo(doc);

            DocumentHistoryEntry e = doc.getDocumentHistory().createDocumentHistoryEntry();
            e.addField("RegisterBackbonesOperation.Sent", "Sent to Luma Backbones", new Date().toString());
            doc.getDocumentHistory().addHistoryEntry(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options)
            throws
            DocumentOperationException {

        // Two equal halves of progress: preparing the documents and submitting them.
        CompositeProgressListener progressForTotal = new CompositeProgressListener(progressListener, 2);
        progressForTotal.beginSubtask("Preparing submission...");
        Map<AnnotatedPluginDocument, AttachedMetadata> metadataToSave = new HashMap<>();
        List<ExportData> data = prepareDocuments(annotatedDocuments, progressForTotal, metadataToSave);

        progressForTotal.beginSubtask("Submitting to Luma...");
        // The ids are attached only after upload returns, so if the upload throws, no document
        // receives any metadata.
        upload(data);
        progressForTotal.setComplete();

        // HashMap iteration order is arbitrary, but each document has exactly one entry and is
        // updated once.
        for (Map.Entry<AnnotatedPluginDocument, AttachedMetadata> entry : metadataToSave.entrySet()) {
            attachMetadataToDocument(entry.getKey(), entry.getValue());
        }

        // Empty because the results are changes written into the input documents.
        return Collections.emptyList();
    }

    private List<ExportData> prepareDocuments(AnnotatedPluginDocument[] annotatedDocuments, CompositeProgressListener progressForTotal,
            Map<AnnotatedPluginDocument, AttachedMetadata> metadataToSave) throws DocumentOperationException {
        List<ExportData> data = new ArrayList<>();
        // One progress subtask per document; cancellation is checked after each subtask starts, so
        // Canceled is thrown before that document is prepared and the partly built list is
        // discarded.
        CompositeProgressListener progressForWritingBody = new CompositeProgressListener(progressForTotal, annotatedDocuments.length);

        LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forRegistration();

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            progressForWritingBody.beginSubtask("Preparing " + document.getName());
            if (progressForWritingBody.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Checks the declared document class, so a non-sequence document is rejected with
            // IllegalArgumentException before any export data is built for it.
            if (!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                throw new IllegalArgumentException("Can only submit sequences, but tried to submit " + document.getDocumentClass());
            }

            SubmissionMetadata metaData = builder.build();

            // Both factories receive the growing data list, but only the backbone is added here.
            // The universal genetic code is always used, whatever genetic code the document itself
            // records.
            ExportData geneticCodeTable = ExportData.buildGeneticCodeTable(data, metaData, GeneticCode.UNIVERSAL);
            ExportData backbone = ExportData.forBackbone(data, document, metaData, geneticCodeTable, GeneticCode.UNIVERSAL);
            data.add(backbone);
            // The generated backbone id is what attachMetadataToDocument later writes onto this
            // document.
            metadataToSave.put(document, AttachedMetadata.forBackbone(backbone.id));
        }
        return data;
    }

}
