/*
 * Sends cloning validation results for the selected nucleotide sequences to Luma, then records the
 * upload in each source document's history. runOperation is reached through the base class's
 * performOperation. It builds a ValidationInformation per document and rejects the run if none
 * qualify or any lacks clones. After the user confirms, it passes the records from getData to the
 * inherited upload and writes history entries with addHistoryEntry. Documents are keyed in a
 * HashMap, so the order of names in the dialog and of uploaded records follows map iteration, not
 * the selection order.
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

/**
 * Operation to send the {@link ValidationInformation} of documents with Luma IDs to Luma and record the update
 * in each document's history.
 */
public class SendValidationResultsOperation extends UploadOperation {
    /**
     * Key of the history field added after a successful upload; VALIDATION_UPDATED_NAME is its
     * display name and the field value is the id of the uploaded record.
     */
    private final String VALIDATION_UPDATED_HISTORY = "luma_validation_status_update";
    private final String VALIDATION_UPDATED_NAME = "Validation results sent to Luma";
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Luma submenu only, keeps it out of the document popup menu and
        // workflows, and marks it as a Pro feature.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions, new GeneiousActionOptions("Send Validation Results", null, IconUtilities.getIconsFromPrefix("luma"))).setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more documents with luma ids and validation information to update their validation status in Luma";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts a selection only when every document's class is DefaultNucleotideSequence or a
        // subclass of it; a single document of another type disables the action.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forMatching(documentList -> documentList.stream().allMatch(apd -> DefaultNucleotideSequence.class.isAssignableFrom(apd.getDocumentClass())))};
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Submission successful</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Your submission was not canceled, all sequences were submitted.</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Without the Luma license the user sees the upgrade dialog and the run ends as a
        // cancellation rather than an error.
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        // initialise data
        Map<AnnotatedPluginDocument, ValidationInformation> clones = new HashMap<>();
        List<AnnotatedPluginDocument> noValidationInformationErrors = new ArrayList<>();
        List<AnnotatedPluginDocument> noSequenceIDErrors = new ArrayList<>();
        // A document that fails one of the two checks goes into the matching error list and is
        // skipped; those lists are reported only when no document qualifies, otherwise they are
        // dropped without notice.
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            try {
                clones.put(document, new ValidationInformation(document));
            } catch (IOException e) {
                // A history read failure on any one document aborts the whole run, even if the
                // other documents were valid.
                throwDocumentHistoryReadError(e);
            } catch(ValidationInformation.InvalidDocumentException.NoValidationInformationException e) {
                noValidationInformationErrors.add(e.getDocument());
            } catch(ValidationInformation.InvalidDocumentException.NoSequenceIdException e) {
                noSequenceIDErrors.add(e.getDocument());
            }
        }
        // Each list section is written only when non-empty, so a selection with two documents
        // lacking ids and none lacking validation data lists just those two names.
        if(clones.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("None of the selected documents contain Luma IDs and validation information.");
            builder.append("\n\n");
            if(!noSequenceIDErrors.isEmpty()) {
                builder.append("The following documents contain no Luma IDs: ");
                builder.append("\n");
                noSequenceIDErrors.forEach(e -> builder.append(e.getName()).append("\n"));
                builder.append("\n\n");
            }
            if(!noValidationInformationErrors.isEmpty()) {
                builder.append("The following documents contain no validation information: ");
                builder.append("\n");
                noValidationInformationErrors.forEach(e -> builder.append(e.getName()).append("\n"));
                builder.append("\n\n");
            }
            throw new DocumentOperationException(builder.toString());
        }
        // Checked after the empty case, so one valid document without marked clones also stops the
        // submission of all the others.
        if(!clones.values().stream().allMatch(clone -> clone.hasClones())) {
            StringBuilder builder = new StringBuilder();
            builder.append("<b>Some constructs have no clones.</b>\n\n");
            builder.append("Each construct must have at least one clone marked for submission. ");
            builder.append("Please re-run Cloning Validation and mark clones under each construct/reference.");
            throw new DocumentOperationException(builder.toString());
        }
        //show confirmation dialog
        String message =  "<html>The following documents contain validation information and will be updated in Luma: <br><br>"
                + clones.keySet().stream().map(apd -> apd.getName()).collect(Collectors.joining(", "))
                + "</html>";
        // Declining the confirmation throws Canceled before anything is uploaded or written to
        // history.
        if(!LumaUtils.showProceedOrCancelWarningDialog(message, "Send Validation Results", Dialogs.DialogIcon.QUESTION)) {
            throw new DocumentOperationException.Canceled();
        }
        //submit data
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask("Preparing to submit to Luma");
        // Each export record keeps its source document so that the record's id can be written to
        // the right history afterwards.
        List<Pair<ExportData, AnnotatedPluginDocument>> toUpload = getData(clones);
        progress.beginSubtask("Submitting to Luma");
        // All records go up in one upload call; if it throws, no history entry is added to any
        // document.
        upload(toUpload.stream().map(u -> u.getItemA()).collect(Collectors.toList()));
        //update document histories (cloneIds)
        for(Pair<ExportData, AnnotatedPluginDocument> pair : toUpload) {
            try {
                addHistoryEntry(pair.getItemB(), pair.getItemA().id);
            } catch(IOException e) {
                throw new DocumentOperationException("An error occurred while updated histories for document " + pair.getItemB().getName(), e.getCause());
            }
        }
        progress.setComplete();
        // No new documents are produced; the results live in Luma and in the updated histories.
        return Collections.emptyList();
    }

    /**
     * Always throws; when an exception is passed, its cause is attached to the
     * DocumentOperationException.
     */
    private void throwDocumentHistoryReadError(Exception e) throws DocumentOperationException {
        if(e == null) {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.");
        }
        throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.", e.getCause());
    }

    private List<Pair<ExportData, AnnotatedPluginDocument>> getData(Map<AnnotatedPluginDocument, ValidationInformation> clones) {
        List<Pair<ExportData, AnnotatedPluginDocument>> data = new ArrayList<>();
        // One validation metadata object is built per run and shared by the records of every
        // document.
        SubmissionMetadata metaData = LumaExportDataMetadataBuilder.forValidation().build();
        for(AnnotatedPluginDocument document : clones.keySet()) {
            // One ValidationInformation can yield several ExportData records, each paired with the
            // same document; the flat list follows the map's iteration order.
            List<ExportData> toUpload = ExportData.forValidation((clones.get(document)), metaData);
            data.addAll(toUpload.stream().map(d -> new Pair<>(d, document)).collect(Collectors.toList()));
        }
        return data;
    }

    /**
     * Adds one field holding the uploaded record's id and saves the document at once, so a
     * document with three records gets three entries and is saved three times.
     */
    private void addHistoryEntry(AnnotatedPluginDocument document, String id) throws IOException {
        DocumentHistoryEntry entry = document.getDocumentHistory().createDocumentHistoryEntry();
        entry.addField(VALIDATION_UPDATED_HISTORY, VALIDATION_UPDATED_NAME, id);
        document.getDocumentHistory().addHistoryEntry(entry);
        document.save();
    }
}
