/*
 * Looks up registration and primary material ids for selected nucleotide sequences that already
 * carry a Luma sequence id, and writes them onto each document. processDocuments keeps only
 * documents with a non-empty sequence id and queries Constructs by that id, falling back to
 * Vector_backbones when no row comes back. attachIds stores the first row in the document metadata
 * and tags the document name with the material id. addUpdateHistory then logs the change. doc.save
 * is called only after every document has been handled, so an exception or a cancel inside the
 * loop skips the save for all of them.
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
import com.nordedex.plugins.luma.query.FilteredSearchQuery;
import com.nordedex.plugins.luma.query.PagedSearchQuery;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class UpdateMetadataOperation extends UploadOperation {

    public UpdateMetadataOperation() {
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS,
                        new GeneiousActionOptions("Update Meta-data", null, IconUtilities.getIconsFromPrefix("luma")))
                .setInPopupMenu(false, 0.9)
                .setAvailableToWorkflows(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Retrieve IDs from Registration and attach to the selected sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Needs at least one nucleotide sequence document, with no upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };

    }

    @Override
    protected String cancelMessage() {
        return "<html><b>Unable to cancel</b><br><br>Luma details have already been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    protected String successMessage() {
        return "<html><b>Metadata updated</b><br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab</html>";
    }

    @Override
    public List<AnnotatedPluginDocument> processDocuments(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        if(!License.GatedFeature.Luma.isEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
        final List<AnnotatedPluginDocument> docList = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            // A null or empty sequence id drops the document without an error; the operation fails
            // only when every document is dropped.
            String currentId = LumaMetadata.fromAnnotatedDocument(document).getSequenceId();
            if (currentId != null && !currentId.isEmpty()) {
                docList.add(document);
            }
        }
        if (docList.isEmpty()) {
            throw new DocumentOperationException("None of your sequences contain Luma sequence IDs");
        }
        for (final AnnotatedPluginDocument doc : docList) {
            // Checked before each document. Returning here also skips the save loop below, so
            // changes already made to earlier documents are not saved by this operation.
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            final List<RegistrationIds> idList = new ArrayList<>();
            // Quotes in the sequence id are doubled so it stays inside the SQL string literal
            final PagedSearchQuery<RegistrationIds> constructsQuery = new FilteredSearchQuery<>("select c.registration_id as registration_id, c.primary_material_id as primary_material_id from Constructs c inner join Sub_Reg_Links srl on srl.registration_id = c.registration_id where srl.submission_id = '" + LumaMetadata.fromAnnotatedDocument(doc).getSequenceId().replace("'", "''") + "'", RegistrationIds.class);
            // Constructs is queried first; the Vector_backbones query runs only when this one
            // returns no row.
            fetchIds(constructsQuery, idList);

            if(idList.isEmpty()) {
                final PagedSearchQuery<RegistrationIds> vectorBackBonesQuery = new FilteredSearchQuery<>("select v.registration_id as registration_id, v.primary_material_id as primary_material_id from Vector_backbones v inner join Sub_Reg_Links srl on srl.registration_id = v.registration_id where srl.submission_id = '" + LumaMetadata.fromAnnotatedDocument(doc).getSequenceId().replace("'", "''") + "'", RegistrationIds.class);
                fetchIds(vectorBackBonesQuery, idList);
                // A sequence id that neither table matches aborts the whole operation, including
                // the documents not yet reached.
                if (idList.isEmpty()) {
                    throw new DocumentOperationException("Failed to retrieve IDs from Registration.");
                }
            }
            // Only the first row is used; when assertions are disabled, any extra rows are passed
            // over without notice.
            assert idList.size() == 1;
            attachIds(doc, idList.get(0));
            try {
                addUpdateHistory(doc);
            } catch (IOException ioe) {
                // A failure to add history ends the operation, wrapped as a
                // DocumentOperationException.
                throw new DocumentOperationException(ioe);
            }
        }

        for (final AnnotatedPluginDocument doc : docList) {
            doc.save();
        }

        return Collections.emptyList();
    }

    /**
     * Passes 10 to retrieve and appends every batch of rows that the callback receives to idList.
     * LumaErrors converts server status errors and runtime errors into operation exceptions.
     */
    private void fetchIds(PagedSearchQuery<RegistrationIds> query, List<RegistrationIds> idList) throws DocumentOperationException {
        try {
            query.retrieve(10, data -> idList.addAll(data.getData()));
        } catch (LumaAPIServerStatusException ex) {
            throw LumaErrors.toOperationException(ex);
        } catch (RuntimeException ex) {
            throw LumaErrors.toOperationExceptionForRuntime(ex);
        }
    }

    /**
     * Writes both ids into the document metadata, then tags the name. The contains check keeps a
     * rerun from adding the tag twice: a name seqA with material id M7 becomes
     * seqA-LumaMaterialID-M7 on the first run and stays that way on later runs. A null name counts
     * as empty, so it becomes just the tag.
     */
    private void attachIds(final AnnotatedPluginDocument doc, final RegistrationIds ids) {
        LumaMetadata.fromAnnotatedDocument(doc)
                .withRegistrationId(ids.registrationId)
                .withMaterialId(ids.primaryMaterialId)
                .saveToDocument(doc);
        final String materialID = "-LumaMaterialID-" + ids.primaryMaterialId;
        String currentName = doc.getName();
        if (currentName == null) {
            currentName = "";
        }
        if (!currentName.contains(materialID)) {
            doc.setName(currentName + materialID);
        }
    }

    private void addUpdateHistory(final AnnotatedPluginDocument doc) throws IOException {
        DocumentHistoryEntry documentHistoryEntry = doc.getDocumentHistory().createDocumentHistoryEntry();
        // The value is the current time as Date.toString text, so each run leaves its own
        // time-stamped entry.
        documentHistoryEntry.addField("UpdateMetadataOperation.Updated",
                "Updated luma details with ids from Registration",
                new Date().toString());
        doc.getDocumentHistory().addHistoryEntry(documentHistoryEntry);
    }

    /**
     * Row mapping for the two selected columns. The SQL column aliases match the JsonProperty
     * names, and any other columns are ignored during deserialisation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RegistrationIds {
        @JsonProperty("registration_id")
        private String registrationId;

        @JsonProperty("primary_material_id")
        private String primaryMaterialId;
    }

}
