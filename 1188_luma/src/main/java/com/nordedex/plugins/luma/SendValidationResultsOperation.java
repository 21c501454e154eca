/*
 * Builds a Luma validation-status upload from the selected sequence documents. prepareOperation
 * reads ValidationInformation from each document and sorts failures into two lists. It rejects the
 * run if no document has usable information or if any usable one has no clones. It then turns each
 * document's information into ExportData records, each paired with an UploadTask that records a
 * history field and saves the document. The returned UploadResult bundles the records, those tasks
 * and a confirmation callback that lists the affected documents and throws Canceled if the user
 * declines.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;
import com.nordedex.plugins.luma.models.ValidationInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Operation to allow the user to update the validation status in Luma based on the existing Luma metadata
 */
public class SendValidationResultsOperation extends UploadOperation {
    /**
     * History action and message written by every success task, together with the id of the export
     * record that task belongs to.
     */
    private final String historyActionName = "luma_validation_status_update";
    private final String historyMessage = "Validation results sent to Luma";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return createLumaActionOptions("Send Validation Results", 0.51);
    }

    @Override
    public String getHelp() {
        return "Select one or more documents with luma ids and validation information to update their validation status in Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A selection matches only when every document's class is DefaultNucleotideSequence or a
        // subclass of it.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forMatching(docs -> docs.stream().allMatch(d -> DefaultNucleotideSequence.class.isAssignableFrom(d.getDocumentClass()))) };
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b>"
                + "<br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab"
                + "</html>";
    }

    @Override
    protected String getCancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted.</html>";
    }

    @Override
    protected UploadOperation.UploadResult prepareOperation(AnnotatedPluginDocument[] documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        // Documents that yield validation information go in the map; the two lists record why the
        // others were dropped, for the error message below.
        Map<AnnotatedPluginDocument, ValidationInformation> validationDocuments = new HashMap<>();
        List<AnnotatedPluginDocument> documentsWithoutValidationInformation = new ArrayList<>();
        List<AnnotatedPluginDocument> documentsWithoutLumaIds = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            try {
                // The constructor signals a missing sequence id or missing validation data through
                // distinct exceptions, which are sorted into the lists below; an IOException
                // aborts the whole operation instead.
                ValidationInformation validation = new ValidationInformation(document);
                validationDocuments.put(document, validation);
            } catch (IOException e) {
                rethrowAsHistoryError(e);
            } catch (ValidationInformation.InvalidDocumentException.NoValidationInformationException e) {
                documentsWithoutValidationInformation.add(e.getDocument());
            } catch (ValidationInformation.InvalidDocumentException.NoSequenceIdException e) {
                documentsWithoutLumaIds.add(e.getDocument());
            }
        }

        // The run is aborted only when no document qualifies; if at least one does, documents in
        // the two lists are left out without any message.
        if(validationDocuments.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("None of the selected documents contain Luma IDs and validation information.");
            message.append("\n\n");
            if(!documentsWithoutLumaIds.isEmpty()) {
                message.append("The following documents contain no Luma IDs: ");
                message.append("\n");
                documentsWithoutLumaIds.forEach(doc -> message.append(doc.getName()).append("\n"));
                message.append("\n\n");
            }
            if(!documentsWithoutValidationInformation.isEmpty()) {
                message.append("The following documents contain no validation information: ");
                message.append("\n");
                documentsWithoutValidationInformation.forEach(doc -> message.append(doc.getName()).append("\n"));
                message.append("\n\n");
            }
            throw new DocumentOperationException(message.toString());
        }

        // One document whose information has no clones aborts the entire submission, even if
        // others are complete.
        if(!validationDocuments.values().stream().allMatch(ValidationInformation::hasClones)) {
            StringBuilder message = new StringBuilder();
            message.append("<b>Some constructs have no clones.</b>\n\n");
            message.append("Each construct must have at least one clone marked for submission. ");
            message.append("Please re-run Cloning Validation and mark clones under each construct/reference.");
            throw new DocumentOperationException(message.toString());
        }

        List<ExportData> validations = new ArrayList<>();
        List<UploadTask> tasksToFinishOnSuccess = new ArrayList<>();
        // A single metadata object is built once and shared by every export record in this
        // submission.
        SubmissionMetadata submissionMetadata = LumaExportDataMetadataBuilder.forValidation().build();
        for (AnnotatedPluginDocument document : validationDocuments.keySet()) {
            ValidationInformation validationInformation = validationDocuments.get(document);
            // A document can produce several export records, and each gets its own task. A
            // document with three records therefore has its history written and is saved three
            // times, each time with that record's id.
            List<ExportData> exportData = ExportData.forValidation(validationInformation, submissionMetadata);
            for (ExportData exportDatum : exportData) {
                validations.add(exportDatum);
                tasksToFinishOnSuccess.add(new UploadTask(document.getName(), () -> {
                    addHistoryField(document, historyActionName, historyMessage, exportDatum.id);
                    document.save();
                }));
            }
        }
        // Iterating the HashMap keys gives no fixed order, so the names in the dialog may appear
        // in any order.
        return new UploadResult(validations, tasksToFinishOnSuccess, () -> {
            if(!LumaUtils.confirmProceedDialog("<html>The following documents contain validation information and will be updated in Luma: <br><br>" +
                    validationDocuments.keySet().stream().map(AnnotatedPluginDocument::getName).collect(Collectors.joining(", ")) + "</html>",
                    "Send Validation Results", Dialogs.DialogIcon.QUESTION)) {
                throw new DocumentOperationException.Canceled();
            }
        });
    }

    /**
     * Rethrows a DocumentOperationException with a generic message, in the case that history data cannot be fetched or is corrupted.
     * @param e The exception to rethrow.
     * @throws DocumentOperationException The exception with the generic message.
     */
    private void rethrowAsHistoryError(Exception e) throws DocumentOperationException {
        // Both branches use the same message; when an exception is given, its cause rather than
        // the exception itself is attached to the new one.
        if(e == null) throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.");
        else throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.", e.getCause());
    }
}
