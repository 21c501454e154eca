/*
 * Turns a cloud summary document into real local documents. downloadAndAdd works out which blobs
 * to fetch through getBlobsToDownload and downloads each one to a temp file in downloadSummaries.
 * It then imports every file into the destination database, copies the summary's displayable field
 * values onto the imported documents, and deletes the summary document last. When the summary has
 * no blobs, its file item is downloaded by URL instead. Failures become a dialog through
 * reportFailure, except in offline mode, where only the offline warning is shown. A cancel seen at
 * any check ends the flow before the summary is deleted.
 */
package com.nordedex.plugins.geneiouscloud.utils;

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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files from the cloud and inserts them as documents into the local Geneious database.
 * <p/>
 */
public class CloudDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDownloader.class);

    /**
     * Blob name that holds a FILE-type summary's content: getBlobsToDownload keeps only blobs with
     * this exact name, and the by-URL fallback uses it as the temp file suffix.
     */
    public static final String FILE_BLOB_NAME = "FILE";
    public static final String SEQUENCE_BINARY_DATA_BLOB_NAME = "SEQUENCE_BINARY_DATA";
    public static final String HIT_ALIGNMENT_BINARY_DATA_BLOB_NAME = "HITS_ALIGNMENT_BINARY_DATA";

    /**
     * Downloads the file associated with the specified {@link GeneiousCloudSummaryDocument}.
     * The original summary document will be deleted and replaced with documents representing any
     * document downloaded from the summary document
     *  @param cloudService            The CloudService for the Geneious Cloud server the file should be downloaded from
     * @param summaryDocument the document representing the cloud summary
     * @param summaryDocumentURN the URN of the summary document to delete
     * @param destination the database to retrieve the summary document from and store the downloaded data in
     * @param progressListener  a ProgressListener
     */
    public List<AnnotatedPluginDocument> downloadAndAdd(@Nonnull GeneiousCloudService cloudService, GeneiousCloudSummaryDocument summaryDocument, URN summaryDocumentURN, WritableDatabaseService destination, ProgressListener progressListener) {
        // Declared outside the try so each catch block can return whatever was already imported
        // before a failure or cancel.
        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();
        try {
            // Starts empty so that when an interrupted download is swallowed below, the import
            // loop has nothing to run over.
            List<File> downloadedFiles = new ArrayList<>();
            try {
                if(progressListener.isCanceled()) {
                    return Collections.emptyList();
                }
                downloadedFiles = downloadSummaries(cloudService, summaryDocument, progressListener);
            } catch (ApiException | IOException e) {
                // Offline mode is checked first, so any API or IO failure while offline shows only
                // the offline warning and never the failure report.
                if(GeneiousCloudServiceStateManager.isOffline()) {
                    DialogUtils.showOfflineModeWarningDialog();
                    return Collections.emptyList();
                }
                // Only a ProgressInterruptedIOException gets past this check; it leaves
                // downloadedFiles empty and continues to the cancel check below.
                if (!ProgressInputStream.ProgressInterruptedIOException.class.isAssignableFrom(e.getClass())) {
                    // true marks the failure as a network error, which adds "due to network error"
                    // to the message unless it is a not-found case.
                    reportFailure(e, summaryDocument.getName(), true);
                    return Collections.emptyList();
                }
            }
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            for (File downloadedFile : downloadedFiles) {
                // Each file is imported with an empty listener, so the caller's progress reflects
                // only the download; documents from all files build up in one list.
                importedDocuments.addAll(importFile(downloadedFile, destination, ProgressListener.EMPTY));
            }

            setDocumentFields(summaryDocument, importedDocuments);

            if(progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            // Deletion is the last step, so a cancel or an import failure earlier on leaves the
            // summary document in the database.
            deleteSummaryDocument(summaryDocumentURN, destination, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled | DocumentImportException.Canceled e) {
            return importedDocuments;
        } catch (DocumentImportException | IOException | DatabaseServiceException e) {
            // false because these failures happen after the download, so the message does not
            // blame the network.
            reportFailure(e, summaryDocument.getName(), false);
            return importedDocuments;
        }
        return importedDocuments;
    }

    /**
     * Get summary documents.
     *
     * @param documents All documents will be kept from this collection.
     * @return Summary Document and associated APD when available.
     */
    public static Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> getSummaryDocuments(Collection<AnnotatedPluginDocument> documents) {
        // Keys are the unwrapped summary documents and values are the documents that wrap them;
        // any other kind of document is skipped.
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdAssociatedWith = new HashMap<>(documents.size());

        documents.forEach(apd -> {
            try {
                // The document class is checked first, so getDocument is only called for summary
                // documents.
                if(GeneiousCloudSummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                    apdAssociatedWith.put((GeneiousCloudSummaryDocument) apd.getDocument(), apd);
                }
            } catch (DocumentOperationException e) {
                // A document whose wrapped document cannot be loaded is logged and left out of the
                // map.
                LOGGER.debug("An exception occurred when trying to get the APD's wrapped document so this " +
                        "document will be ignored. For the record, the stack trace follows:", e);
            }
        });
        return apdAssociatedWith;
    }

    /**
     * Download all the files associated with the specified {@link GeneiousCloudSummaryDocument}.
     * @param cloudService The CloudService of the file's host Geneious Cloud server
     * @param summaryDocument the document representing the cloud summary
     * @param progressListener an optional ProgressListener
     * @throws IOException if there is a major issue when reading or writing from and to the network / database
     * @return the files downloaded
     * @throws DocumentImportException.Canceled if cancelled by the user
     * @throws DocumentOperationException.Canceled if cancelled by the user
     */
    private List<File> downloadSummaries(GeneiousCloudService cloudService, GeneiousCloudSummaryDocument summaryDocument, ProgressListener progressListener) throws IOException, DocumentImportException.Canceled, DocumentOperationException.Canceled, ApiException {
        List<File> outputs = new ArrayList<>();
        Map<String, List<BlobInfo>> blobsToDownload = getBlobsToDownload(summaryDocument, cloudService);

        // Counts blobs across all entities to size the progress split: for example, two entities
        // with 3 and 1 blobs give 4 subtasks.
        int numBlobs = 0;
        Map<BlobInfo, Long> expectedSizes = new HashMap<>();
        for(Map.Entry<String, List<BlobInfo>> entry : blobsToDownload.entrySet()) {
            List<BlobInfo> blobs = entry.getValue();
            for(BlobInfo blob : blobs) {
                if(blob.getSizeInBytes() != null) {
                    expectedSizes.put(blob, blob.getSizeInBytes());
                }
                else {
                    // A missing size is stored as 0, so expectedSizes.get never returns null for a
                    // blob passed to download.
                    expectedSizes.put(blob, 0L);
                }
                numBlobs++;
            }
        }
        // Always at least one subtask, because the fallback branch also begins one.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, numBlobs == 0 ? 1 : numBlobs);
        try {
            if (numBlobs > 0) {
                for (Map.Entry<String, List<BlobInfo>> entry : blobsToDownload.entrySet()) {
                    String entityId = entry.getKey();
                    List<BlobInfo> blobs = entry.getValue();
                    for (BlobInfo blob : blobs) {
                        // Checked before each blob, so a cancel stops before the next request is
                        // made.
                        if (progressListener.isCanceled()) {
                            throw new DocumentImportException.Canceled();
                        }
                        String blobName = blob.getBlobName();
                        AuthenticatedApiManager authenticatedApiManager = cloudService.getAuthenticatedApiManager();
                        // The map key is the entity id that owns the blobs; try-with-resources
                        // closes each stream before the next blob is requested.
                        try(InputStream inputStream = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntityData(entityId, blobName))) {
                            // The subtask starts only after the stream opens, so a failed request
                            // does not advance progress.
                            composite.beginSubtask();
                            File outputFile = FileUtilities.createTempFile(summaryDocument.getName() + "-" + blobName, true);
                            outputs.add(outputFile);
                            // The expected size from the map (0 when unknown) is passed along with
                            // the composite listener for this blob's progress.
                            CloudApiUtilities.download(blobName, outputFile, inputStream, expectedSizes.get(blob), true, composite);
                        }
                    }
                }
            } else {
                File outputFile = FileUtilities.createTempFile(summaryDocument.getName() + "-" + FILE_BLOB_NAME, true);
                Item fileInfo = summaryDocument.getFileItem();
                // Without a file item, the temp file is created but never added, so the method
                // returns an empty list and nothing is imported.
                if (fileInfo != null) {
                    composite.beginSubtask();
                    CloudApiUtilities.downloadUrlToFile(fileInfo, outputFile, true, composite);
                    outputs.add(outputFile);
                }
                else
                {
                    LOGGER.error("Tried to download Summary with name: " + summaryDocument.getName() + ", (ID: "
                            + summaryDocument.getId() + ") but no blobs or file info were found.");
                }
            }

        } finally {
            // Runs in finally, so progress reaches completion even when a download throws or is
            // canceled.
            composite.setProgress(1.0);
        }
        return outputs;
    }

    /**
     * For FILE items, asks the server for the entity's blobs and keeps only the FILE blob under
     * the summary's id; other item types use the summary's own associated blobs map.
     */
    private static Map<String, List<BlobInfo>> getBlobsToDownload(GeneiousCloudSummaryDocument summaryDocument, GeneiousCloudService cloudService) throws DocumentOperationException.Canceled {
        Map<String, List<BlobInfo>> blobsToDownload = new HashMap<>();
        if (summaryDocument.getItemType() == Item.TypeEnum.FILE) {
            try {
                AuthenticatedApiManager authenticatedApiManager = cloudService.getAuthenticatedApiManager();
                EntityInfo entityInfo = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntityInfo(summaryDocument.getId()), false);
                // If no blob has the FILE name, the entry holds an empty list, numBlobs stays 0,
                // and downloadSummaries falls back to the file item.
                List<BlobInfo> fileBlobs = entityInfo.getBlobs().stream().filter(blobInfo -> blobInfo.getBlobName().equals(FILE_BLOB_NAME)).collect(Collectors.toList());
                blobsToDownload.put(summaryDocument.getId(), fileBlobs);
            } catch (ApiException e) {
                // No blobs are returned, so the summary's file item is used for the download instead.
            }
        } else {
            blobsToDownload = summaryDocument.getAssociatedBlobs();
        }
        return blobsToDownload;
    }

    /**
     * Import the specified file into the database using the correct importer
     * @param f the file to import
     * @param destination the database to import the file into
     * @param progressListener an optional ProgressListener
     * @return a list of Documents that were imported
     * @throws IOException if there is a major issue when reading or writing from and to the network / database
     * @throws DocumentImportException if the file cannot be imported
     */
    private List<AnnotatedPluginDocument> importFile(File f, WritableDatabaseService destination, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A null file yields an empty list rather than an import attempt.
        if(f == null) {
            return Collections.emptyList();
        }
        List<AnnotatedPluginDocument> importedDocuments = PluginUtilities.importDocuments(f, progressListener);
        // The parsed documents are added to the destination, and the documents it returns are what
        // this method returns.
        return DocumentUtilities.addAndReturnGeneratedDocuments(importedDocuments, false, Collections.emptyList(), destination);
    }

    private void deleteSummaryDocument(URN cloudSummaryDocumentURN, WritableDatabaseService database, ProgressListener progressListener)
            throws DatabaseServiceException, DocumentOperationException.Canceled {

        // Reads callback.getDocuments() right after retrieve returns, so the removal loop works on
        // whatever the callback collected by then.
        SummaryDocumentRetrieveCallback callback = new SummaryDocumentRetrieveCallback();
        database.retrieve(new URN[]{cloudSummaryDocumentURN}, callback);
        // One subtask per retrieved document, and each removal reports progress through its own
        // subtask.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, callback.getDocuments().size());
        for (AnnotatedPluginDocument document : callback.getDocuments()) {
            // Checked before each removal, so a cancel can leave some retrieved documents in
            // place.
            if(composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            composite.beginSubtask();
            database.removeDocument(document, composite);
        }
        composite.setProgress(1.0);
    }

    /**
     * Every displayable field of the summary is written onto every imported document, using the
     * summary's value looked up by field name; an existing value on a document is overwritten.
     */
    private void setDocumentFields(GeneiousCloudSummaryDocument summaryDocument, List<AnnotatedPluginDocument> documents) {
        summaryDocument.getDisplayableFields().forEach(field ->
            documents.forEach(document -> document.setFieldValue(field, summaryDocument.getFieldValue(field.getName())))
        );
    }

    /**
     * Collects retrieved documents into one list: plain plugin documents are wrapped as annotated
     * documents, and the extra map argument is ignored.
     */
    private static class SummaryDocumentRetrieveCallback extends RetrieveCallback {
        private List<AnnotatedPluginDocument> documents = new ArrayList<>();

        @Override
        protected void _add(PluginDocument pluginDocument, Map<String, Object> map) {
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument));
        }

        @Override
        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> map) {
            documents.add(annotatedPluginDocument);
        }

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }
    }

    /**
     * ForbiddenException is treated as "not found" and gets a message naming the document; any
     * other failure appends its root cause's message and a retry hint.
     */
    private void reportFailure(Exception e, @Nonnull String documentName, boolean networkError) {
        boolean notFound = e instanceof ForbiddenException;
        String message;

        message = "<strong>Download failed";
        if (notFound) {
            message += ": File not found";
        } else {
            if (networkError) {
                message += " due to network error";
            }
            String rootMessage = getRootCause(e).getMessage();
            // Root messages containing "xception" (both "Exception" and "exception") are left out.
            // For example, with networkError true and root message "Connection reset", the heading
            // becomes "Download failed due to network error: Connection reset."
            if(rootMessage != null && !rootMessage.contains("xception")) {
                message += ": " + rootMessage;
            }
        }
        // Ensures the bold heading ends in exactly one period, whether or not the appended message
        // already had one.
        if(!message.endsWith(".")) {
            message += ".";
        }
        message += "</strong>";
        String additional = notFound ? "'" + documentName + "' was not found and may have been deleted. If you believe this is an error, click ‘Show Details’ then contact Support with the " + "details included." :
                "Please try again later. If you continue to have a problem, click ‘Show Details’ then contact Support with the details included.";
        message += "\n\n" + additional;

        StringWriter stacktrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stacktrace));

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Download Failed", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
        // The dialog is skipped in tests and scripted runs; the full stack trace appears only in
        // the Show Details section.
        if(!TestGeneious.isRunningTest() && !PluginUtilities.isRunningFromScript()) {
            Dialogs.showMoreOptionsDialog(dialogOptions, message, "\n<strong>Details</strong>\n" + e.getMessage() + "\n" + stacktrace.toString());
        }
    }

    /**
     * Follows getCause recursively and returns the last throwable in the chain, or e itself when
     * it has no cause.
     */
    private Throwable getRootCause(Throwable e) {
        Throwable cause = e.getCause();
        if(cause == null) {
            return e;
        }
        return getRootCause(cause);
    }
}
