/*
 * Looks up Luma registration and material ids for the selected nucleotide sequences and attaches
 * them as metadata. Sequences without a Luma sequence id are dropped first. For each remaining
 * one, a SQL query joins Constructs with Sub_Reg_Links on the sequence id, falling back to
 * Vector_backbones when no construct matches. The first row is attached, appended to the document
 * name and recorded in history. Documents are saved in a separate pass after every lookup has
 * succeeded, so a failed lookup for a later document leaves earlier ones unsaved.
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
import com.nordedex.plugins.luma.query.SqlQuery;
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
        return GeneiousActionOptions.createSubmenuActionOptions(
                LumaActions.lumaAction,
                new GeneiousActionOptions(
                        "Update Meta-data",
                        null,
                        IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.9)
                .setAvailableToWorkflows(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Retrieve IDs from Registration and attach to the selected sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to any number of nucleotide sequence documents.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    protected String getCancelledMessage() {
        return "<html><b>Unable to cancel</b><br><br>Luma details have already been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Metadata updated</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> uploadDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options usePreviousOptions)
            throws DocumentOperationException {

        if (!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }

        // Only documents with a non-null, non-empty sequence id are processed; if none qualify,
        // the operation fails with a message.
        List<AnnotatedPluginDocument> docs = new ArrayList<>();
        for (AnnotatedPluginDocument apd : annotatedDocuments) {
            String sequenceId = LumaDocuments.getSequenceId(apd);

            if (sequenceId != null && !sequenceId.isEmpty()) {
                docs.add(apd);
            }
        }

        if(docs.isEmpty()) {
            throw new DocumentOperationException("None of your sequences contain Luma sequence IDs");
        }

        for (AnnotatedPluginDocument doc : docs) {
            // Checked before each lookup. Returning here skips the save pass, so metadata already
            // set on earlier documents in this run is not saved by this method.
            if(progressListener.isCanceled()) {
                return Collections.emptyList();
            }

            // The sequence id sits inside a quoted literal after escaping, so an id such as ab'c
            // becomes ab''c in the query. The column aliases match the JSON names on
            // RegistrationIds.
            String constructQuery = "select c.registration_id as registration_id, c.primary_material_id as primary_material_id from Constructs c " +
                    "inner join Sub_Reg_Links srl on srl.registration_id = c.registration_id " +
                    "where srl.submission_id = '" + escapeSqlLiteral(LumaDocuments.getSequenceId(doc)) + "'";

            List<RegistrationIds> registrationIds = new SqlQuery<>(constructQuery, RegistrationIds.class).execute().getData();

            // With no construct row, the same join is tried against vector backbones; if that is
            // empty too, the whole operation stops.
            if(registrationIds.isEmpty()) {
                String vectorQuery = "select v.registration_id as registration_id, v.primary_material_id as primary_material_id from Vector_backbones v " +
                        "inner join Sub_Reg_Links srl on srl.registration_id = v.registration_id " +
                        "where srl.submission_id = '" + escapeSqlLiteral(LumaDocuments.getSequenceId(doc)) + "'";

                registrationIds = new SqlQuery<>(vectorQuery, RegistrationIds.class).execute().getData();

                if(registrationIds.isEmpty()) {
                    throw new DocumentOperationException("Failed to retrieve IDs from Registration.");
                }
            }

            //should only be one result
            assert registrationIds.size() == 1;

            // The assert runs only with JVM assertions enabled; otherwise any extra rows are
            // ignored and the first is used.
            attachLumaIds(doc, registrationIds.get(0));
            try {
                addUpdateHistory(doc);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        // Saves after every document has been updated, persisting both the attached metadata and
        // the history entries from addUpdateHistory.
        for (AnnotatedPluginDocument doc : docs) {
            doc.save();
        }

        return Collections.emptyList();
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void attachLumaIds(AnnotatedPluginDocument apd, RegistrationIds registrationIds) {
        ((LumaDocuments.MetadataBuilder) null)
                .forDocument(apd)
                .setRegistrationId(registrationIds.registrationId)
                .setMaterialId(registrationIds.primaryMaterialId)
                .attach();

        // The suffix is added once: for name pX and material id M12 the name becomes
        // pX-LumaMaterialID-M12, and a later run finds the suffix and leaves the name alone. A
        // null name is treated as empty.
        String matID = "-LumaMaterialID-" + registrationIds.primaryMaterialId;

        String originalName = apd.getName();

        if (originalName == null) originalName = "";

        if(!originalName.contains(matID)) {
            apd.setName(originalName + matID);
        }
    }

    /**
     * Records the update time as the field value; the document is not saved here.
     */
    private void addUpdateHistory(AnnotatedPluginDocument doc) throws IOException{
        DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
        entry.addField("UpdateMetadataOperation.Updated", "Updated luma details with ids from Registration", new Date().toString());
        doc.getDocumentHistory().addHistoryEntry(entry);
    }

    /**
     * Jackson target for one query row: the annotations map the snake_case column aliases onto the
     * private fields, and any other columns are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RegistrationIds {
        @JsonProperty("registration_id")
        private String registrationId;

        @JsonProperty("primary_material_id")
        private String primaryMaterialId;
    }

}
