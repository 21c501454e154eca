/*
 * Base class for Luma document operations that need a login, run the subclass's processDocuments
 * and then report the outcome. performOperation checks the login, delegates to processDocuments,
 * and then shows cancelMessage if the progress listener was canceled or successMessage otherwise.
 * uploadExportData serialises a list of ExportData as newline-separated JSON into one string,
 * sends it in a single call, and maps each failure type to a DocumentOperationException. The three
 * descriptor methods throw here and must be overridden.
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

import jakarta.ws.rs.ProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

abstract class UploadOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        // ensureLoggedIn reads the operation name from here, so a subclass without an override
        // fails with UnsupportedOperationException at the login prompt.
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
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ensureLoggedIn();
        List<AnnotatedPluginDocument> result = processDocuments(documents, progressListener, options);
        if(progressListener.isCanceled()) {
            Dialogs.showMessageDialog(cancelMessage());
        } else {
            Dialogs.showMessageDialog(successMessage());
        }
        return result;
    }

    protected abstract String cancelMessage();

    protected abstract String successMessage();

    protected abstract List<AnnotatedPluginDocument> processDocuments(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException;

    protected final void uploadExportData(List<ExportData> dataToUpload) throws DocumentOperationException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Each ExportData becomes one root JSON value, with values separated by a newline; two
        // items give two JSON objects on separate lines.
        try (SequenceWriter writer = new JsonMapper().writer().withRootValueSeparator("\n").writeValues(output)) {
            for(ExportData currentData : dataToUpload) {
                writer.write(currentData);
            }

            // The whole batch is sent as one string. Server status errors, IO errors and JAX-RS
            // ProcessingException are each converted by their own LumaErrors method.
            LumaApi.uploadData(output.toString());
        } catch (LumaAPIServerStatusException ex) {
            throw LumaErrors.toOperationException(ex);
        } catch (IOException ex) {
            throw LumaErrors.toUploadException(ex);
        } catch (ProcessingException ex) {
            throw LumaErrors.toOperationExceptionForRuntime(ex);
        }
    }

    /**
     * Returns true when the user declines, meaning the caller should stop. An empty list shows no
     * dialog and returns false, so the caller goes ahead. Items are joined with blank lines under
     * a bold heading built from message.
     */
    protected boolean confirmListDialog(List<String> items, String ok, String message) {
        if (!items.isEmpty()) {
            return !LumaUtilities.confirmProceed("<html><b>" + message + ":</b><br><br>" + String.join("<br><br>", items) + "</html>",
                                                 ok, Dialogs.DialogIcon.INFORMATION);
        }

        return false;
    }

    /**
     * Shows a prompt naming this operation, switches to the LumaService panel and cancels, so the
     * operation must be started again after logging in.
     */
    private void ensureLoggedIn() throws DocumentOperationException.Canceled {
        if (!LumaService.isLoggedIn()) {
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() + " operation, please login to Luma");
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Holds content together with its MIME type and charset; the one-argument factory sets both of
     * those to empty strings.
     */
    protected static class Payload {
        protected String content;
        protected String mimeType;
        protected String charset;

        private Payload(String content, String mimeType, String charset) {
            this.content = content;
            this.mimeType = mimeType;
            this.charset = charset;
        }

        static Payload of(String content, String mimeType, String charset) {
            return new Payload(content, mimeType, charset);
        }

        static Payload of(String content) {
            return of(content, "", "");
        }
    }
}
