/*
 * Shared base for Luma operations that send data to Luma. performOperation checks the Luma login
 * and hands the work to the subclass's runOperation. It then shows either the subclass's cancel
 * message or its success message. Subclasses call upload to serialize ExportData records and send
 * them, and may use showAndCancelWarningDialog to let the user back out. The three public action
 * methods throw until a subclass overrides them, and checkLumaLoggedIn relies on getActionOptions
 * for the operation's name.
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

/**
 * Base class for Operations who share the same hierarchy logic and upload mechanism.
 */
abstract class UploadOperation extends DocumentOperation {
    /**
     * Throws UnsupportedOperationException, so each concrete operation must supply its own action
     * options, help and selection signatures.
     */
    public GeneiousActionOptions getActionOptions() {
        throw new UnsupportedOperationException("getActionOptions must be overridden");
    }
    public String getHelp() {
        throw new UnsupportedOperationException("getHelp must be overridden");
    }
    public DocumentSelectionSignature[] getSelectionSignatures() {
        throw new UnsupportedOperationException("getSelectionSignatures must be overridden");
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // A missing login shows a message and ends the run as Canceled before runOperation starts.
        checkLumaLoggedIn();
        List<AnnotatedPluginDocument> output = runOperation(annotatedDocuments, progressListener, options);
        // Checked after runOperation returns; if runOperation throws, neither message is shown.
        if(progressListener.isCanceled()) {
            Dialogs.showMessageDialog(getCancelFailedMessage());
        } else {
            Dialogs.showMessageDialog(getSuccessMessage());
        }
        return output;
    }

    protected abstract String getCancelFailedMessage();

    protected abstract String getSuccessMessage();

    protected abstract List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException;

    protected final void upload(List<ExportData> data) throws DocumentOperationException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Writes each record as a separate JSON value into an in-memory buffer, separated by
        // newlines, so two records become two lines of JSON; an empty list sends an empty string.
        try (SequenceWriter writer = new JsonMapper().writer().withRootValueSeparator("\n").writeValues(stream)) {
            for(ExportData ud : data) {
                writer.write(ud);
            }
            // Sent as one string inside the try block, so the catch clauses below also map
            // failures from the upload itself.
            LumaAPIUtils.uploadDataToGeneiousApp(stream.toString());
        } catch (LumaAPIServerStatusException e) {
            throw LumaErrorHandlingUtils.getDocumentOperationException(e);
        } catch (IOException e) {
            // An IOException, whether from serializing or from the upload call, gets the
            // upload-specific mapping.
            throw LumaErrorHandlingUtils.getDocumentOperationExceptionForUpload(e);
        } catch(ProcessingException e) {
            throw LumaErrorHandlingUtils.getDocumentOperationException(e);
        }
    }

    /**
     * Presents the user with a warning message, asking them to confirm the submission or to cancel.
     *
     * @param warningStrings A list of warning strings that should be presented to the user
     * @param title Title of the dialog
     * @param messageHeader message Header text to explain reason for cancellation
     * @return True if warningStrings is not empty and the user cancels
     */
    protected boolean showAndCancelWarningDialog(List<String> warningStrings, String title, String messageHeader) {
        // With no warnings the dialog is skipped and false is returned, so the caller proceeds;
        // two warnings are shown separated by a blank line under the bold header.
        if (!warningStrings.isEmpty()) {
            String warnings = String.join("<br><br>", warningStrings);
            String details = "<html><b>" + messageHeader + ":</b><br><br>" + warnings + "</html>";
            return !LumaUtils.showProceedOrCancelWarningDialog(details, title, Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

    private void checkLumaLoggedIn() throws DocumentOperationException.Canceled {
        if (!LumaService.getSessionManager().isLoggedIn()) {
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() + " operation, please login to Luma");
            // Switches to the service named LumaService and then cancels the operation.
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Class to hold metadata attached to a document after upload
     */
    protected static class AttachedMetadata {
        protected String sequenceId;
        protected String setName;
        protected String designSetId;

        private AttachedMetadata(String sequenceId, String setName, String designSetId) {
            this.sequenceId = sequenceId;
            this.setName = setName;
            this.designSetId = designSetId;
        }

        static AttachedMetadata forConstruct(String sequenceId, String setName, String designSetId) {
            return new AttachedMetadata(sequenceId, setName, designSetId);
        }

        /**
         * Backbones carry no set, so both set fields are empty strings rather than null.
         */
        static AttachedMetadata forBackbone(String sequenceId) {
            return new AttachedMetadata(sequenceId, "", "");
        }
    }
}
