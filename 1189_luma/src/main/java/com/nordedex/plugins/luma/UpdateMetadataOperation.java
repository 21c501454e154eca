/*
 * Looks up Registration ids for sequences already submitted to Luma and writes them back onto each
 * document. runOperation keeps only documents whose stored submission id is non-empty. It queries
 * the Constructs table by that id and falls back to Vector_backbones. attachIdsAndChangeName then
 * stores the registration and material ids in the document's Luma metadata and appends the
 * material id to the name, and a history entry is added. Documents are saved together only after
 * every document has been processed.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.query.LumaSqlQuery;
import com.nordedex.plugins.luma.query.RegistrationLumaSqlQuery;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class UpdateMetadataOperation extends UploadOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenu.lumaActionOptions, new GeneiousActionOptions("Update Meta-data", null, IconUtilities.getIconsFromPrefix("luma"))).setInPopupMenu(false, 0.9).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Retrieve IDs from Registration and attach to the selected sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires at least one nucleotide sequence document, with no upper limit.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    protected String getCancelFailedMessage() {
        return "<html><b>Unable to cancel</b><br><br>Luma details have already been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Metadata updated</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        // Documents without a submission id are skipped without notice; the run fails only when no
        // document in the selection has one.
        List<AnnotatedPluginDocument> validDocuments = new ArrayList<>();
        for(AnnotatedPluginDocument apd : annotatedDocuments) {
            String sequenceId = LumaDocumentMetadata.readFromApd(apd).submissionId();
            if (sequenceId != null && !sequenceId.isEmpty()) {
                validDocuments.add(apd);
            }
        }
        if(validDocuments.isEmpty()) {
            throw new DocumentOperationException("None of your sequences contain Luma sequence IDs");
        }
        for (AnnotatedPluginDocument document : validDocuments) {
            // Cancelling returns before the save loop, so this method does not save documents
            // already changed earlier in the run.
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            // Finds the construct registered under this submission through the Sub_Reg_Links join;
            // escapeSqlLiteral quotes the id before it is placed inside the string literal.
            LumaSqlQuery<Ids> query = new RegistrationLumaSqlQuery<>(
                    "select c.registration_id as registration_id, c.primary_material_id as primary_material_id from Constructs c inner join Sub_Reg_Links srl on srl.registration_id = c.registration_id where srl.submission_id = '" + escapeSqlLiteral(LumaDocumentMetadata.readFromApd(document).submissionId()) + "'", UpdateMetadataOperation.Ids.class);
            List<Ids> results = new ArrayList<>();
            doQuery(query, results);
            //try to query references if the original construct wasn't found
            if(results.isEmpty()) {
                query = new RegistrationLumaSqlQuery<>(
                        "select v.registration_id as registration_id, v.primary_material_id as primary_material_id from Vector_backbones v inner join Sub_Reg_Links srl on srl.registration_id = v.registration_id where srl.submission_id = '" + escapeSqlLiteral(LumaDocumentMetadata.readFromApd(document).submissionId()) + "'", UpdateMetadataOperation.Ids.class);
                doQuery(query, results);
                if(results.isEmpty()) {
                    throw new DocumentOperationException("Failed to retrieve IDs from Registration.");
                }
            }
            // Only the first row is used; the check for exactly one row runs only when assertions
            // are enabled.
            assert(results.size() == 1);
            Ids ids = results.get(0);
            // The metadata and name change come before the history entry; this method saves
            // documents only in the loop after all of them are processed.
            attachIdsAndChangeName(document, ids);
            try {
                addHistoryEntry(document);
            } catch(IOException e) {
                // A history failure aborts the run before the loop below saves any document.
                throw new DocumentOperationException(e);
            }
        }
        for(AnnotatedPluginDocument document : validDocuments) {
            document.save();
        }
        return Collections.emptyList();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For example ab'c becomes ab''c; null is passed through unchanged, but the ids used here
        // come from documents that passed the non-empty check.
        return value == null ? null : value.replace("'", "''");
    }

    private void doQuery(LumaSqlQuery<Ids> query, List<Ids> results) throws DocumentOperationException {
        try {
            // The rows of every page are appended to the shared results list; both server status
            // errors and runtime errors are turned into a DocumentOperationException.
            query.searchPaginated(10, (id) -> results.addAll(id.getData()));
        } catch (LumaAPIServerStatusException e) {
            throw LumaErrorHandlingUtils.getDocumentOperationException(e);
        }catch(RuntimeException e) {
            throw LumaErrorHandlingUtils.getDocumentOperationException(e);
        }
    }

    private void attachIdsAndChangeName(AnnotatedPluginDocument document, Ids ids) {
        LumaDocumentMetadata.readFromApd(document)
                .withRegistrationId(ids.registrationId)
                .withMaterialId(ids.materialId)
                .applyTo(document);

        // For material id M7 and name seq1 the result is seq1-LumaMaterialID-M7. The contains
        // check keeps a rerun from appending the suffix twice, and a null name is treated as
        // empty.
        String materialIdToBeAttached = "-LumaMaterialID-" + ids.materialId;
        String originalDocumentName = document.getName();
        if (originalDocumentName == null) {
            originalDocumentName = "";
        }
        if(!originalDocumentName.contains(materialIdToBeAttached)) {
            document.setName(originalDocumentName + materialIdToBeAttached);
        }
    }

    private void addHistoryEntry(AnnotatedPluginDocument document) throws IOException {
        DocumentHistoryEntry e = document.getDocumentHistory().createDocumentHistoryEntry();
        // The field value is the current time as text from Date.toString; the entry is saved with
        // the document later in runOperation.
        e.addField("UpdateMetadataOperation.Updated", "Updated luma details with ids from Registration", (new Date().toString()));
        document.getDocumentHistory().addHistoryEntry(e);
    }

    /**
     * Maps one result row; columns other than registration_id and primary_material_id are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Ids {
        @JsonProperty("registration_id")
        private
        String registrationId;
        @JsonProperty("primary_material_id")
        private
        String materialId;
    }

}
