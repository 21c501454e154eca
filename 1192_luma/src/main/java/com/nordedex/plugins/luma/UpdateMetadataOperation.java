/*
 * Menu action that looks up the registration ID and primary material ID for each selected
 * nucleotide sequence carrying a Luma submission ID. It writes those IDs into the document's Luma
 * note, tags the name with the material ID and adds a history entry. The user must be logged in
 * first; otherwise the operation shows a message, opens the Luma service and cancels. Documents
 * are saved only after every lookup has succeeded, so an exception or cancel partway leaves the
 * earlier documents changed in memory but unsaved. It returns no new documents because it edits
 * the selected ones in place.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.query.SequencingQuery;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class UpdateMetadataOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(ActionMenus.LUMA_MENU,
                new GeneiousActionOptions(
                        "Update Meta-data", null, IconUtilities.getIconsFromPrefix("luma"))
        ).setInPopupMenu(false, 0.51).setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Retrieve IDs from Registration and attach to the selected sequences.";
    }

    /**
     * Accepts one or more nucleotide sequence documents.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options
    ) throws DocumentOperationException {
        if (!LumaService.getInstance().isLoggedIn()) {
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() +
                    " operation, please login to Luma");
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }

        // Only documents whose note holds a non-empty submission ID are processed, and the rest of
        // the selection is silently skipped.
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            String submissionId = LumaNoteUtilities.getSequenceId(document);
            if (submissionId != null && !submissionId.isEmpty()) {
                documents.add(document);
            }
        }
        if (documents.isEmpty()) {
            throw new DocumentOperationException("None of your sequences contain Luma sequence IDs");
        }
        for (AnnotatedPluginDocument document : documents) {
            // Cancelling returns before the save loop, so documents updated earlier in this run
            // are not saved.
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }

            // Single quotes are doubled so the ID stays inside the SQL string literal
            String sql = String.format(
                    "select c.registration_id as registration_id, c.primary_material_id as primary_material_id from " +
                            "Constructs c inner join Sub_Reg_Links srl on srl.registration_id = c.registration_id " +
                            "where srl.submission_id = '%s'",
                    LumaNoteUtilities.getSequenceId(document).replace("'", "''")
            );
            // The column aliases in the SQL match the @JsonProperty names on RegistrationRecord,
            // which is how each row maps onto a record.
            SequencingQuery query = new SequencingQuery(sql, RegistrationRecord.class);
            List<RegistrationRecord> results = query.execute().getData();
            // A single submission with no registration aborts the whole run.
            if (results.isEmpty()) {
                throw new RuntimeException(new DocumentOperationException("Failed to retrieve IDs from Registration."));
            }
            // The assert is checked only when assertions are enabled; otherwise the first row is
            // used even when there are several.
            assert results.size() == 1;
            applyLumaDetails(document, results.get(0));
            try {
                addHistoryEntry(document);
            } catch (IOException e) {
                throw new RuntimeException(new DocumentOperationException(e));
            }
        }
        for (AnnotatedPluginDocument document : documents) {
            document.save();
        }
        return Collections.emptyList();
    }

    /**
     * Appends the suffix only when the name does not already contain it, so repeating the run with
     * the same material ID leaves the name unchanged. For example, "pX" with material "M7" becomes
     * "pX-LumaMaterialID-M7" and stays that way on a rerun. A different material ID adds a second
     * suffix.
     */
    private void applyLumaDetails(AnnotatedPluginDocument document, RegistrationRecord record) {
        LumaNoteUtilities.setRegistrationDetails(document, record.registrationId, record.materialId);

        String suffix =  "-LumaMaterialID-" + record.materialId;
        String docName = document.getName();
        if (docName == null) {
            docName = "";
        }
        if (!docName.contains(suffix)) {
            document.setName(docName + suffix);
        }
    }

    /**
     * Records the update time as a Date string in a new history entry on the document.
     */
    private void addHistoryEntry(AnnotatedPluginDocument document) throws IOException {
        DocumentHistoryEntry documentHistoryEntry = document.getDocumentHistory().createDocumentHistoryEntry();
        documentHistoryEntry.addField(
                "UpdateMetadataOperation.Updated",
                "Updated luma details with ids from Registration",
                new Date().toString()
        );
        document.getDocumentHistory().addHistoryEntry(documentHistoryEntry);
    }

    /**
     * Ignores unknown properties so that extra fields in a row do not stop it from mapping.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RegistrationRecord {
        @JsonProperty("registration_id")
        private String registrationId;

        @JsonProperty("primary_material_id")
        private String materialId;
    }
}
