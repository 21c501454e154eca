/*
 * Turns cloud summary documents into local documents. getSummaryDocuments picks the summary
 * documents out of a selection. downloadAndAdd fetches the file behind one summary, imports it
 * into the destination database, copies the summary's displayable field values onto each imported
 * document, then removes the summary itself. Cancellation is checked before the download, after it
 * and before the deletion, so a run canceled at those points returns an empty list and keeps the
 * summary. Most other failures go to reportFailure, which builds an HTML message with a
 * stack-trace details pane and shows nothing under tests or scripts.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the file associated with a CloudSummaryDocument and adds it to the database service
 * <p/>
 * Also deletes the summary document
 */
public class CloudSummaryDocumentDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudSummaryDocumentDownloader.class);

    /**
     * Holds only static helpers, so no instances are made.
     */
    private CloudSummaryDocumentDownloader() {
    }

    /**
     * Documents whose class is not a summary type are left out, and those whose class cannot be
     * read are logged at debug level and skipped, so the map may be smaller than the input or
     * empty.
     */
    public static Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> getSummaryDocuments(Collection<AnnotatedPluginDocument> documents) {
        final Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdAssociatedWith = new HashMap<>(documents.size());

        documents.forEach(apd -> {
            try {
                if (GeneiousCloudSummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                    apdAssociatedWith.put((GeneiousCloudSummaryDocument) apd.getDocument(), apd);
                }
            } catch (DocumentOperationException e) {
                LOGGER.debug("An exception occurred when trying to get the document class in this apd: " + apd.getName() + ". This document will be ignored. Stacktrace:", e);
            }
        });

        return apdAssociatedWith;
    }

    /**
     * 1. Downloads a file and imports it
     * <BR><BR>2. Adds the downloaded document to the location represented by destination
     * <BR><BR>3. Copies the fields from the CloudSummaryDocument to the downloaded document
     * <BR><BR>4. Deletes the CloudSummaryDocument from destination
     * <BR><BR><BR>
     * An empty list is returned when the operation is canceled or the download fails
     *
     * @param summaryDocument    a cloud summary document
     * @param destination        the database where to add the downloaded document
     * @return a list of downloaded documents newly added
     */
    public static List<AnnotatedPluginDocument> downloadAndAdd(GeneiousCloudSummaryDocument summaryDocument, URN summaryDocumentURN, WritableDatabaseService destination, ProgressListener progressListener) {
        final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();
        try {
            List<File> downloadedFiles = new ArrayList<>();
            try {
                // Checked before any network work, so a cancel made beforehand costs no download.
                if (progressListener.isCanceled()) {
                    return Collections.emptyList();
                }
                downloadedFiles = downloadSummaries(summaryDocument, progressListener);
            } catch (ApiException | IOException e) {
                // Offline state is tested first, so an offline failure shows the offline warning
                // instead of the error dialog.
                if (GeneiousCloudServiceStateManager.isOffline()) {
                    DialogUtils.showOfflineModeWarningDialog();
                    return Collections.emptyList();
                } else if (!ProgressInputStream.ProgressInterruptedIOException.class.isAssignableFrom(e.getClass())) {
                    reportFailure(e, summaryDocument.getName(), true);
                    return Collections.emptyList();
                }
            }
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            for (File downloadedFile : downloadedFiles) {
                // Imports run with an empty listener, so the caller's progress covers only the
                // download.
                importedDocuments.addAll(importFile(downloadedFile, destination, ProgressListener.EMPTY));
            }

            // Fields are copied while the summary object is still at hand and before it is deleted
            // from the database.
            setDocumentFields(summaryDocument, importedDocuments);

            // A cancel here keeps the summary; documents already imported stay in destination but
            // are not returned.
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            // Deletion is last, so the summary is only removed once its file has been imported and
            // its fields copied.
            deleteSummaryDocument(summaryDocumentURN, destination, ProgressListener.EMPTY);
            return importedDocuments;

        } catch (DocumentOperationException.Canceled | DocumentImportException.Canceled e) {
            // do nothing
        } catch (DocumentImportException | IOException | DatabaseServiceException e) {
            // Passes false, so the message carries no network-error wording.
            reportFailure(e, summaryDocument.getName(), false);
        }
        // After a caught failure this may be a partial list of documents already added to
        // destination.
        return importedDocuments;
    }

    /**
     * Downloads the file item of the summary document.
     *
     * @return the downloaded files, empty if the summary document has no file item
     * @throws java.io.IOException
     */
    @SuppressWarnings("ConstantConditions")
    private static List<File> downloadSummaries(GeneiousCloudSummaryDocument summaryDocument, ProgressListener progressListener) throws IOException, ApiException {
        List<File> outputs = new ArrayList<>();

        Item fileItem = summaryDocument.getFileItem();

        if (fileItem != null) {
            File outputFile = CloudApiUtilities.downloadItemDataToFile(fileItem, true, progressListener);
            outputs.add(outputFile);
        } else {
            // A summary with no file item gives an empty list, so nothing is imported but the
            // summary is still deleted.
            LOGGER.error("Tried to download Summary with name: " + summaryDocument.getName() + ", (ID: " + summaryDocument.getId() + ") but no blobs or file info were found.");
        }
        return outputs;
    }

    private static List<AnnotatedPluginDocument> importFile(File f, WritableDatabaseService destination, ProgressListener progressListener)
            throws IOException, DocumentImportException {

        // A null file adds nothing and is not treated as an error.
        if (f == null) {
            return Collections.emptyList();
        }

        List<AnnotatedPluginDocument> importedDocuments = PluginUtilities.importDocuments(f, progressListener);

        // Returns the documents as added to destination rather than the raw imported ones, so
        // later field changes apply to the stored copies.
        return DocumentUtilities.addAndReturnGeneratedDocuments(importedDocuments, false, Collections.emptyList(), destination);
    }

    private static void deleteSummaryDocument(URN cloudSummaryDocumentURN, WritableDatabaseService database, ProgressListener progressListener) throws DatabaseServiceException, DocumentOperationException.Canceled {
        final SummaryDocumentRetrieveCallback callback = new SummaryDocumentRetrieveCallback();
        // The document list is read right after retrieve returns, so this relies on the callback
        // being filled before retrieve returns.
        database.retrieve(new URN[]{cloudSummaryDocumentURN}, callback);
        // One subtask per retrieved document; with two documents each removal covers half the
        // progress.
        final CompositeProgressListener composite = new CompositeProgressListener(progressListener, callback.getDocuments().size());
        for (AnnotatedPluginDocument document : callback.getDocuments()) {
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            composite.beginSubtask();
            database.removeDocument(document, composite);
        }
        // Marks the work complete even when the retrieve found nothing.
        composite.setProgress(1);
    }

    private static void setDocumentFields(GeneiousCloudSummaryDocument summaryDocument, List<AnnotatedPluginDocument> documents) {
        // For every displayable field, each document gets the summary's value looked up by field
        // name, overwriting any value it already had.
        summaryDocument.getDisplayableFields().forEach(field ->
                documents.forEach(document -> document.setFieldValue(field, summaryDocument.getFieldValue(field.getName()))));
    }

    /**
     * Collects retrieved documents into one list, wrapping plain plugin documents so both add
     * paths yield annotated documents.
     */
    private static class SummaryDocumentRetrieveCallback extends RetrieveCallback {

        private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        protected void _add(PluginDocument pluginDocument, Map<String, Object> map) {
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument));
        }

        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> map) {
            documents.add(annotatedPluginDocument);
        }

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }
    }

    private static void reportFailure(Exception e, @Nonnull String documentName, boolean networkError) {
        // A forbidden response is presented to the user as a missing file.
        boolean notFound = e instanceof ForbiddenException;
        String message = "<strong>Download failed";
        if (notFound) {
            message += ": File not found";
        } else {
            if (networkError) {
                message += " due to network error";
            }
            String rootMessage = getRootCause(e).getMessage();
            // Root messages containing "xception" (matching both "Exception" and "exception") are
            // left out, so raw exception text is kept out of the headline; e.g. a root message
            // "Connection reset" gives "Download failed due to network error: Connection reset."
            if (rootMessage != null && !rootMessage.contains("xception")) {
                message += ": " + rootMessage;
            }
        }
        // Adds a closing period only when the text lacks one, so a root message already ending in
        // "." is not doubled.
        if (!message.endsWith(".")) {
            message += ".";
        }
        message += "</strong>";
        String additional = notFound ? "'" + documentName + "' was not found and may have been deleted. If you believe this is an error, click ‘Show Details’ then contact Support with the details included." :
                "Please try again later. If you continue to have a problem, click ‘Show Details’ then contact Support with the details included.";
        message += "\n\n" + additional;

        StringWriter stacktrace = new StringWriter();
        // The full stack trace goes only into the hidden details pane shown by "Show Details".
        e.printStackTrace(new PrintWriter(stacktrace));

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Download Failed", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
        // Dialogs are skipped in tests and script runs, where no user can dismiss them.
        if (!(TestGeneious.isRunningTest() || PluginUtilities.isRunningFromScript())) {
            Dialogs.showMoreOptionsDialog(
                    dialogOptions,
                    message,
                    "\n<strong>Details</strong>\n" + e.getMessage() + "\n" + stacktrace.toString());
        }
    }

    /**
     * Follows getCause until it reaches a throwable with no cause; an exception with no cause is
     * its own root.
     */
    private static Throwable getRootCause(Throwable e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            return e;
        }
        return getRootCause(cause);
    }
}
