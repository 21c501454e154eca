/*
 * For selected nucleotide sequences that carry a Luma sequence ID, looks up registration and
 * primary material IDs in the Registration tables and writes them into each document's metadata
 * and name. performLumaOperation splits the documents by whether they have a sequence ID and asks
 * the user to continue if some lack one. For each remaining document it queries Constructs through
 * Sub_Reg_Links, falls back to Vector_backbones, gathers every page with fetchAllRows and applies
 * the first row with attachLumaIds. Documents are saved only after all lookups, and then a dialog
 * lists the sequences that had no match.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.query.PagedSearch;
import com.nordedex.plugins.luma.query.PagedSqlQuery;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class UpdateMetadataOperation extends LumaOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return createLumaActionOptions("Update Meta-data", 0.9);
    }

    @Override
    public String getHelp() {
        return "Retrieve IDs from Registration and attach to the selected sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of at least one nucleotide sequence document.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    protected String getCancelMessage() {
        return "<html><b>Unable to cancel</b>"
                + "<br><br>Luma details have already been attached to the sequences as meta-data, accessible from the Info tab"
                + "</html>";
    }

    @Override
    protected String getSuccessMessage() {
        return "<html><b>Metadata updated</b>"
                + "<br><br>Luma details have been attached to the sequences as meta-data, accessible from the Info tab"
                + "</html>";
    }

    @Override
    protected List<AnnotatedPluginDocument> performLumaOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        List<AnnotatedPluginDocument> documentsWithoutSequenceId = new ArrayList<>();
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            LumaDocumentMetadata metadata = LumaDocumentMetadata.forDocument(document);
            String sequenceId = metadata.getSequenceId();
            // An empty sequence ID is treated the same as a missing one.
            if(sequenceId == null || sequenceId.isEmpty()) {
                documentsWithoutSequenceId.add(document);
            }
            else {
                documents.add(document);
            }
        }

        // Aborts before any query is sent when no document can be looked up.
        if(documents.isEmpty()) throw new DocumentOperationException("<b>None of your sequences contain Luma sequence IDs</b>");

        if(!documentsWithoutSequenceId.isEmpty()) {
            StringBuilder topMessage = new StringBuilder();
            topMessage.append("<b>Some of your sequences do not contain Luma sequence IDs and will not be updated</b>");
            topMessage.append("<br><br>");
            topMessage.append(documentsWithoutSequenceId.stream().map(d -> d.getName()).collect(Collectors.joining("<br>")));
            // Choosing Continue proceeds with only the documents that have IDs; Cancel stops
            // before any lookup.
            if(!Dialogs.showContinueCancelDialog(topMessage.toString(), "Missing Luma Sequence IDs", null, Dialogs.DialogIcon.WARNING)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        List<AnnotatedPluginDocument> toUpdate = new ArrayList<>();
        List<AnnotatedPluginDocument> failedUpdate = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            // Cancellation is checked once per document, before its queries. Returning here also
            // skips the save loop below, so documents already changed in this run are not saved by
            // it.
            if(progressListener.isCanceled()) return Collections.emptyList();
            // The sequence ID is placed inside a quoted literal after quotes are doubled; for
            // example an ID of ab'c becomes 'ab''c' in the SQL text.
            PagedSqlQuery<LumaIdRow> query = new PagedSqlQuery<>("select c.registration_id as registration_id, " +
                    "c.primary_material_id as primary_material_id from Constructs c " +
                    "inner join Sub_Reg_Links srl on srl.registration_id = c.registration_id " +
                    "where srl.submission_id = '" + escapeSqlLiteral(LumaDocumentMetadata.forDocument(document).getSequenceId()) + "'",
                    LumaIdRow.class);
            List<LumaIdRow> data = new ArrayList<>();
            fetchAllRows(query, data);

            // With no construct match, the same join is tried against vector backbones, appending
            // into the still-empty list.
            if (data.isEmpty()) {
                query = new PagedSqlQuery<LumaIdRow>("select v.registration_id as registration_id, " +
                        "v.primary_material_id as primary_material_id from Vector_backbones v " +
                        "inner join Sub_Reg_Links srl on srl.registration_id = v.registration_id " +
                        "where srl.submission_id = '" + escapeSqlLiteral(LumaDocumentMetadata.forDocument(document).getSequenceId()) + "'",
                        LumaIdRow.class);
                fetchAllRows(query, data);

                if (data.isEmpty()) {
                    failedUpdate.add(document);
                    continue;
                }
            }
            // The assertion is checked only when assertions are enabled; otherwise the first row
            // is used and any further rows are ignored.
            assert data.size() == 1;
            attachLumaIds(document, data.get(0));
            // The history value is the current time, formatted by Date.toString.
            addHistoryField(document, "UpdateMetadataOperation.Updated", "Updated luma details with ids from Registration", new Date().toString());
            toUpdate.add(document);
        }

        // Saving is deferred until every lookup has finished, so a query error thrown mid-loop
        // leaves no document saved.
        for(AnnotatedPluginDocument document : toUpdate) {
            document.save();
        }

        if(!failedUpdate.isEmpty()) {
            StringBuilder topMessage = new StringBuilder();
            // When nothing was updated the dialog uses an error icon and the method returns null;
            // a partial update gets a warning icon and an empty list.
            if(toUpdate.isEmpty()) {
                topMessage.append("<b>Failed to update metadata because none of the sequences could be found in Luma</b>");
            }
            else {
                topMessage.append("<b>Failed to update metadata for the following sequences, because they could not be found in Luma</b>");
            }
            topMessage.append("<br><br>If you submitted the sequences recently, they may still be processing. Try again later and contact Luma support if the problem persists.");
            topMessage.append("<br><br>");
            topMessage.append(failedUpdate.stream().map(d -> d.getName()).collect(Collectors.joining("<br>")));
            Dialogs.showMessageDialog(topMessage.toString(), "Failed to update metadata", null, toUpdate.isEmpty() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.WARNING);
            if(toUpdate.isEmpty()) return null;
        }
        return Collections.emptyList();
    }

    /**
     * Escapes single quotes so the value can be placed inside a quoted SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Only single quotes are changed; null is returned unchanged, though callers here pass IDs
        // already checked to be non-empty.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Fetches results from a PagedSqlQuery, adding the results to a provided list of data.
     * @param query The query to fetch information from.
     * @param results The data to send the results to.
     * @throws DocumentOperationException Thrown in the event of a failure during connecting to Luma, or querying the data.
     */
    private void fetchAllRows(PagedSearch<LumaIdRow> query, List<LumaIdRow> results) throws DocumentOperationException {
        // Rows are fetched ten per page, and each page is appended to the caller's list. Both Luma
        // status errors and runtime exceptions are converted by LumaErrors into a
        // DocumentOperationException, which ends the whole operation.
        try {
            query.runPaged(10, response -> {
                results.addAll(response.getData());
            });
        } catch(LumaAPIServerStatusException e) {
            throw LumaErrors.toDocumentOperationException(e);
        } catch(RuntimeException e) {
            throw LumaErrors.toDocumentOperationException(e);
        }
    }

    /**
     * Attaches Luma IDs to a document's metadata and name.
     * @param document The document to attach the IDs to.
     * @param row The information to attach to that document.
     */
    private void attachLumaIds(AnnotatedPluginDocument document, LumaIdRow row) {
        // Metadata is re-read from the document, both IDs are set on it, and it is written back.
        LumaDocumentMetadata.forDocument(document)
                .setRegistrationId(row.registrationId)
                .setPrimaryMaterialId(row.primaryMaterialId)
                .writeTo(document);
        // The contains check keeps repeat runs from appending the suffix twice; for example seqA
        // with material 42 becomes seqA-LumaMaterialID-42 once and then stays that way. A null
        // name becomes an empty string, giving just -LumaMaterialID-42.
        final String idToAdd = "-LumaMaterialID-" + row.primaryMaterialId;
        String docName = document.getName();
        if(docName == null) docName = "";
        if(!docName.contains(idToAdd)) document.setName(docName + idToAdd);
    }

    /**
     * Jackson maps the snake_case column aliases from the queries onto these fields, and any other
     * columns are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    private static class LumaIdRow {
        @JsonProperty("registration_id")
        private String registrationId;
        @JsonProperty("primary_material_id")
        private String primaryMaterialId;
    }
}
