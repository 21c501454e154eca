/*
 * Sends cloning-validation results for selected nucleotide sequences to Luma and records the send
 * in each document's history. Each document is first turned into ValidationInformation, which sets
 * aside those without validation data or without a Luma sequence id. The operation stops with an
 * explanatory error when nothing remains or when any remaining entry has no clones. After the user
 * confirms, all export entries are serialized and uploaded in one request through
 * uploadExportData, and only then is a history entry added and saved per entry.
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
import com.nordedex.plugins.luma.models.ValidationInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendValidationResultsOperation extends UploadOperation {

    /**
     * History field key and message written for every uploaded entry; the entry's Luma id is
     * stored as the field value.
     */
    private final String statusUpdateField = "luma_validation_status_update";
    private final String statusUpdateMessage = "Validation results sent to Luma";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action under the shared Luma submenu, keeps it out of the popup menu and
        // workflows, and marks it pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(
                LumaActions.lumaAction,
                new GeneiousActionOptions(
                        "Send Validation Results",
                        null,
                        IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.51)
                .setAvailableToWorkflows(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more documents with luma ids and validation information to update their validation status in Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single signature that accepts any selection whose documents are all
        // DefaultNucleotideSequence or subclasses; no count bounds are set here.
        return new DocumentSelectionSignature[]{
            DocumentSelectionSignature.forMatching(documents ->
                documents.stream().allMatch(d -> DefaultNucleotideSequence.class.isAssignableFrom(d.getDocumentClass()))
            )
        };
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getCancelledMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted.</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> uploadDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options usePreviousOptions)
            throws DocumentOperationException {

        // Unlicensed use shows the upgrade dialog and ends as a cancellation.
        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }

        // Each selected document lands in at most one of these three collections, depending on
        // whether ValidationInformation could be built and which exception it raised.
        Map<AnnotatedPluginDocument, ValidationInformation> validationInformation = new HashMap<>();
        List<AnnotatedPluginDocument> ignoredDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> documentsWithoutSequenceId = new ArrayList<>();

        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            try {
                validationInformation.put(doc, new ValidationInformation(doc));
            } catch (IOException e) {
                // reportHistoryFailure always throws, so the first unreadable history aborts the
                // whole loop rather than skipping that document.
                reportHistoryFailure(e);
            } catch (ValidationInformation.InvalidDocumentException.NoValidationInformationException e) {
                ignoredDocuments.add(e.getDocument());
            } catch (ValidationInformation.InvalidDocumentException.NoSequenceIdException e) {
                documentsWithoutSequenceId.add(e.getDocument());
            }
        }

        // With no usable documents, the error lists names under two headings. A heading appears
        // only when its list is non-empty, so a selection where every document lacks an id shows
        // just the first list.
        if(validationInformation.isEmpty()){
            StringBuilder builder = new StringBuilder();
            builder.append("None of the selected documents contain Luma IDs and validation information.");
            builder.append("\n\n");

            if(!documentsWithoutSequenceId.isEmpty()){
                builder.append("The following documents contain no Luma IDs: ");
                builder.append("\n");
                documentsWithoutSequenceId.forEach(d -> builder.append(d.getName()).append("\n"));
                builder.append("\n\n");
            }

            if(!ignoredDocuments.isEmpty()){
                builder.append("The following documents contain no validation information: ");
                builder.append("\n");
                ignoredDocuments.forEach(d -> builder.append(d.getName()).append("\n"));
                builder.append("\n\n");
            }

            throw new DocumentOperationException(builder.toString());

        } else if (!validationInformation.values().stream().allMatch(ValidationInformation::hasClones)){
            StringBuilder builder = new StringBuilder();
            builder.append("<b>Some constructs have no clones.</b>");
            builder.append("\n\n");
            builder.append("Each construct must have at least one clone marked for submission. ");
            builder.append("Please re-run Cloning Validation and mark clones under each construct/reference.");
            throw new DocumentOperationException(builder.toString());
        }

        // Lists every usable document by name. Choosing cancel returns an empty list before any
        // upload, and performOperation then shows the success message unless the listener was
        // canceled.
        if(!Dialogs.showOkCancelDialog("<html>The following documents contain validation information and will be updated in Luma: <br><br>" +
                        validationInformation.keySet().stream()
                                .map(AnnotatedPluginDocument::getName)
                                .collect(Collectors.joining(", "))
                          + "</html>", "Send Validation Results", null)) {
            return Collections.emptyList();
        }

        // Two subtasks: preparing the data and submitting it.
        CompositeProgressListener compositeProgressListener =
                new CompositeProgressListener(progressListener, 2);

        compositeProgressListener.beginSubtask("Preparing to submit to Luma");

        // Each pair keeps the document an ExportData came from, so history can be written to the
        // right document after the upload.
        List<Pair<ExportData, AnnotatedPluginDocument>> dataToUpload = buildExportData(validationInformation);


        compositeProgressListener.beginSubtask("Submitting to Luma");
        // All entries go in one request; if it fails, uploadExportData throws and no history is
        // written for any document.
        uploadExportData(dataToUpload.stream().map(Pair::getItemA).collect(Collectors.toList()));

        // Writes one history entry and does one save per ExportData, so a document that produced
        // several entries gets several entries and is saved several times. An IOException stops
        // the loop and names the document.
        for(Pair<ExportData, AnnotatedPluginDocument> data : dataToUpload) {
            try {
                addValidationHistory(data.getItemB(), data.getItemA().id);
            } catch (IOException e ) {
                throw new DocumentOperationException(
                        "An error occurred while updated histories for document "
                                + data.getItemB().getName(), e.getCause());
            }
        }

        compositeProgressListener.setComplete();
        return Collections.emptyList();
    }

    /**
     * Always throws. The no-cause branch covers a null argument; otherwise the wrapped cause of
     * the given exception is attached.
     */
    private void reportHistoryFailure(Exception cause) throws DocumentOperationException {
        if(cause == null) {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.");
        } else {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.", cause.getCause());
        }
    }

    private List<Pair<ExportData, AnnotatedPluginDocument>> buildExportData(Map<AnnotatedPluginDocument, ValidationInformation> validationInformation) {

        List<Pair<ExportData, AnnotatedPluginDocument>> dataToUpload = new ArrayList<>();
        // A single timestamp is taken once, so every entry in this submission carries the same
        // validation date.
        Date validationDate = new Date();

        // Each document can yield several ExportData entries. They are flattened into one list in
        // the map's key order, which a HashMap leaves unspecified.
        for(AnnotatedPluginDocument doc : validationInformation.keySet()) {
            dataToUpload.addAll(ExportData.forValidation(validationInformation.get(doc), validationDate).stream()
                    .map(exportData -> new Pair<>(exportData, doc))
                    .collect(Collectors.toList()));
        }

        return dataToUpload;
    }

    /**
     * Adds the entry and saves the document at once, whereas UpdateMetadataOperation saves in a
     * separate pass.
     */
    private void addValidationHistory(AnnotatedPluginDocument doc, String lumaId) throws IOException{
        DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
        entry.addField(statusUpdateField, statusUpdateMessage, lumaId);
        doc.getDocumentHistory().addHistoryEntry(entry);
        doc.save();
    }
}
