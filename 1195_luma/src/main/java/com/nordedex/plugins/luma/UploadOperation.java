/*
 * Base for Luma document operations. performOperation checks the Luma login, passes the selection
 * to the subclass's uploadDocuments, then shows the subclass's cancelled or success message
 * depending on the progress listener. The three DocumentOperation methods are overridden to throw,
 * so a subclass that forgets one fails loudly. Helpers serialize export data for upload and ask
 * the user to confirm a list of ids.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ExportData;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

abstract class UploadOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        throw new UnsupportedOperationException("getActionOptions must be overridden");
    }

    @Override
    public String getHelp() {
        throw new UnsupportedOperationException("getHelp must be overridden");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        throw new UnsupportedOperationException("getSelectionSignatures must be overridden");
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options) throws DocumentOperationException {

        // Runs before any upload work; when logged out, the user is sent to the Luma service and
        // the operation is canceled.
        checkLogin();

        List<AnnotatedPluginDocument> apds = uploadDocuments(annotatedDocuments,
                progressListener,
                options);

        // The message is chosen after uploadDocuments returns, so a subclass that returns early on
        // cancel still gets the cancelled message.
        if(progressListener.isCanceled()) {
            Dialogs.showMessageDialog(getCancelledMessage());
        } else {
            Dialogs.showMessageDialog(getSuccessMessage());
        }
        return apds;
    }

    protected abstract String getCancelledMessage();

    protected abstract String getSuccessMessage();

    protected abstract List<AnnotatedPluginDocument> uploadDocuments(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options) throws DocumentOperationException;


    /**
     * Writes each entry as one JSON value with a newline between values, then sends the whole text
     * in one LumaApiClient.uploadData call; two entries give a body of {...}\n{...}. Serialization
     * and I/O errors become DocumentOperationException.
     */
    protected final void uploadExportData(List<ExportData> dataToUpload) throws DocumentOperationException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try(SequenceWriter sequenceWriter =
                    new JsonMapper()
                            .writer()
                            .withRootValueSeparator("\n")
                            .writeValues(out)) {

            for(ExportData data : dataToUpload) {
                sequenceWriter.write(data);
            }

            // ByteArrayOutputStream.toString decodes the buffered bytes with the platform default
            // charset.
            final String requestData = out.toString();

            LumaApiClient.uploadData(requestData);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * With an empty list, no dialog is shown and false is returned. Otherwise the ids are listed
     * one per line under the bold title, and the negation of the dialog's answer is returned.
     */
    protected boolean confirmContinue(List<String> ids, String prompt, String title) {
        if(!ids.isEmpty()) {
            return !Dialogs.showContinueCancelDialog(
                    "<html><b>" + title + ":</b><br><br>" + String.join("<br>", ids) + "</html>",
                    prompt, null, Dialogs.DialogIcon.WARNING);
        }
        return false;
    }

    private void checkLogin() throws DocumentOperationException.Canceled {
        if (!LumaService.getSession().isLoggedIn()) {
            // Relies on getActionOptions being overridden, since the base version throws.
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() + " operation, please login to Luma");
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Value holder for a registration id with an optional material id and label; it can only be
     * built through the of factories.
     */
    protected static class MetadataEntry {
        protected String registrationId;
        protected String primaryMaterialId;
        protected String label;

        private MetadataEntry(String registrationId, String primaryMaterialId, String label) {
            this.registrationId = registrationId;
            this.primaryMaterialId = primaryMaterialId;
            this.label = label;
        }

        static MetadataEntry of(String registrationId, String primaryMaterialId, String label) {
            return new MetadataEntry(registrationId, primaryMaterialId, label);
        }

        /**
         * Registration-only entry: the material id and label become empty strings, not null.
         */
        static MetadataEntry of(String registrationId) {
            return new MetadataEntry(registrationId, "", "");
        }
    }
}
