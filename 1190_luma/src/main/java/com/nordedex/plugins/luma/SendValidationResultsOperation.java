/*
 * Sends cloning-validation results for selected nucleotide sequence documents to Luma and records
 * each send in the document history. processDocuments checks the licence and builds a
 * ValidationInformation for each document. It sets aside documents without a sequence id or
 * without validation data, requires every remaining entry to have clones, and asks the user to
 * confirm. buildExportData expands each document into ExportData items paired with that document.
 * uploadExportData sends all items in one call, and recordSubmission then writes a history entry
 * per item and saves. The returned list is always empty.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.models.SubmissionMetadata;
import com.nordedex.plugins.luma.models.ValidationInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendValidationResultsOperation extends UploadOperation {
    /**
     * History field key that recordSubmission passes to addField, together with statusSummary and
     * the export id.
     */
    private final String statusUpdateKey = "luma_validation_status_update";

    private final String statusSummary = "Validation results sent to Luma";

    public SendValidationResultsOperation() {
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS,
                        new GeneiousActionOptions("Send Validation Results", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, .51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more documents with luma ids and validation information to update their validation status in Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches when every document's class is DefaultNucleotideSequence or a subclass; one
        // document of another type makes the selection fail, while an empty list matches because
        // allMatch is true on an empty stream.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forMatching(list -> list.stream().allMatch(apd -> DefaultNucleotideSequence.class.isAssignableFrom(apd.getDocumentClass())))
        };
    }

    @Override
    protected String successMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String cancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted.</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> processDocuments(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The licence check runs before any dialog, parsing or network work; throwing Canceled
        // ends the operation right after the upgrade dialog.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }

        // As a HashMap this has no fixed order, so the confirmation text and upload order follow
        // hash order rather than selection order, and a document selected twice ends up as one
        // entry.
        Map<AnnotatedPluginDocument, ValidationInformation> processableDocuments = new HashMap<>();
        List<AnnotatedPluginDocument> noHistoryDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> noSequenceIdDocuments = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            try {
                // An IOException from reading the document aborts the whole operation, while
                // either InvalidDocumentException only sets that document aside and the loop
                // continues.
                processableDocuments.put(document, new ValidationInformation(document));
            } catch (IOException e) {
                throwHistoryError(e);
            } catch (ValidationInformation.InvalidDocumentException.NoValidationInformationException e) {
                noHistoryDocuments.add(e.getDocument());
            } catch (ValidationInformation.InvalidDocumentException.NoSequenceIdException e) {
                noSequenceIdDocuments.add(e.getDocument());
            }
        }

        // The set-aside documents are reported only when nothing qualified, listed by failure
        // reason; if at least one document qualifies, the others are skipped without a message.
        if (processableDocuments.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("None of the selected documents contain Luma IDs and validation information.").append("\n\n");
            if (!noSequenceIdDocuments.isEmpty()) {
                builder.append("The following documents contain no Luma IDs: ").append("\n");
                noSequenceIdDocuments.forEach(ad -> builder.append(ad.getName()).append("\n"));
                builder.append("\n\n");
            }
            if (!noHistoryDocuments.isEmpty()) {
                builder.append("The following documents contain no validation information: ").append("\n");
                noHistoryDocuments.forEach(ad -> builder.append(ad.getName()).append("\n"));
                builder.append("\n\n");
            }
            throw new DocumentOperationException(builder.toString());
        }

        // A single processable document without clones stops the whole send before confirmation or
        // upload.
        if (!processableDocuments.values().stream().allMatch(ValidationInformation::hasClones)) {
            StringBuilder builder = new StringBuilder();
            builder.append("<b>Some constructs have no clones.</b>\n\n");
            builder.append("Each construct must have at least one clone marked for submission. ");
            builder.append("Please re-run Cloning Validation and mark clones under each construct/reference.");
            throw new DocumentOperationException(builder.toString());
        }

        String message = "<html>The following documents contain validation information and will be updated in Luma: <br><br>"
                + processableDocuments.keySet().stream().map(AnnotatedPluginDocument::getName).collect(Collectors.joining(", "))
                + "</html>";

        // Declining here cancels before anything is uploaded or written to history.
        if (!LumaUtilities.confirmProceed(message,
                "Send Validation Results", Dialogs.DialogIcon.QUESTION)) {
            throw new DocumentOperationException.Canceled();
        }

        // Two subtasks, preparing export data and submitting; setComplete at the end closes the
        // second one.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

        compositeProgressListener.beginSubtask("Preparing to submit to Luma");

        List<Pair<ExportData, AnnotatedPluginDocument>> exportPairs = buildExportData(processableDocuments);

        compositeProgressListener.beginSubtask("Submitting to Luma");

        // All items go out in one call, and history is written only after it returns without
        // throwing, so a failed upload leaves every document unmarked.
        uploadExportData(exportPairs.stream().map(Pair::getItemA).collect(Collectors.toList()));

        // A document with several export items gets one history entry and one save per item. If a
        // save fails partway, the documents handled earlier keep their entries even though the
        // upload covered every item.
        for (Pair<ExportData, AnnotatedPluginDocument> exportPair : exportPairs) {
            try {
                recordSubmission(exportPair.getItemB(), exportPair.getItemA().id);
            } catch (IOException e) {
                throw new DocumentOperationException("An error occurred while updated histories for document " + exportPair.getItemB().getName(), e.getCause());
            }
        }

        compositeProgressListener.setComplete();
        return Collections.emptyList();
    }

    /**
     * Always throws. The null check only avoids calling getCause on a null exception, and the
     * cause of e, not e itself, is attached.
     */
    private void throwHistoryError(Exception e) throws DocumentOperationException {
        if (e == null) {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.");
        } else {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.", e.getCause());
        }
    }

    /**
     * Builds one SubmissionMetadata shared by the whole batch and pairs each ExportData item with
     * its source document, so that history can be written back to the right document later.
     * Example: two documents yielding 3 and 1 items give 4 pairs, three of them naming the first
     * document.
     */
    private List<Pair<ExportData, AnnotatedPluginDocument>> buildExportData(Map<AnnotatedPluginDocument, ValidationInformation> inputData) {
        List<Pair<ExportData, AnnotatedPluginDocument>> exportData = new ArrayList<>();
        SubmissionMetadata metadata = LumaExportDataMetadataBuilder.forValidation().build();
        for (AnnotatedPluginDocument document : inputData.keySet()) {
            exportData.addAll(ExportData.forValidation(inputData.get(document), metadata)
                                        .stream()
                                        .map(data -> new Pair<>(data, document))
                                        .collect(Collectors.toList()));
        }

        return exportData;
    }

    /**
     * Appends a history entry carrying the export id and then saves the document, so every call
     * costs one save.
     */
    private void recordSubmission(final AnnotatedPluginDocument document, final String exportId) throws IOException {
        DocumentHistoryEntry entry = document.getDocumentHistory().createDocumentHistoryEntry();
        entry.addField(statusUpdateKey, statusSummary, exportId);
        document.getDocumentHistory().addHistoryEntry(entry);
        document.save();
    }
}
