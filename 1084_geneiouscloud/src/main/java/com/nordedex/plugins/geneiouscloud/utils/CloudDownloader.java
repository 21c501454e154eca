/*
 * Turns a cloud summary document held in a local database into real documents. It downloads the
 * summary's data to temporary files, imports each file into the destination, copies the summary's
 * displayable field values onto the imported documents, and then deletes the summary. The data to
 * fetch is either the named blobs of one or more entities or, when there are none, the file
 * content located by the summary's file info. A composite listener splits progress across the
 * downloads, and the caller's cancel flag is checked between stages so a cancel returns early.
 * Failures other than cancellation end in a dialog built from the exception.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;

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

public class CloudDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDownloader.class);

    /**
     * This blob name is used to filter a FILE entity's blobs, and also as the temp-file suffix in
     * the file-info fallback.
     */
    public static final String FILE_BLOB_NAME = "FILE";
    public static final String SEQUENCE_BINARY_DATA_BLOB_NAME = "SEQUENCE_BINARY_DATA";
    public static final String HIT_ALIGNMENT_BINARY_DATA_BLOB_NAME = "HITS_ALIGNMENT_BINARY_DATA";

    /**
     * Returns the imported documents, or an empty list when canceled before import or when the
     * download fails. If import or deletion fails or is canceled, it returns whatever was imported
     * so far. The summary is removed only after every file has been imported and the fields
     * copied.
     */
    public List<AnnotatedPluginDocument> downloadAndAdd(@Nonnull GeneiousCloudService cloudService,
                                                        GeneiousCloudSummaryDocument summaryDocument,
                                                        URN summaryDocumentURN,
                                                        WritableDatabaseService destination,
                                                        ProgressListener progressListener) {
        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();
        try {
            List<File> downloadedFiles = new ArrayList<>();
            try {
                if (progressListener.isCanceled()) {
                    return Collections.emptyList();
                }
                downloadedFiles = downloadSummaries(cloudService, summaryDocument, progressListener);
            } catch (ApiException | IOException e) {
                // A ProgressInterruptedIOException is treated as a cancel: no dialog is shown and
                // downloadedFiles stays empty. The cancel checks below then decide what happens.
                if (!ProgressInputStream.ProgressInterruptedIOException.class.isAssignableFrom(e.getClass())) { // Check if exception is because of user cancelling
                    // Passing true adds "due to network error" to the dialog, unless the failure
                    // is a not-found.
                    reportFailure(e, summaryDocument.getName(), true);
                    return Collections.emptyList();
                }
            }

            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }

            for (File file : downloadedFiles) {
                // Each file is imported with the empty listener, so import progress is not
                // reported to the caller.
                importedDocuments.addAll(importFile(file, destination, ProgressListener.EMPTY));
            }

            // Fields are copied while the summary still exists, since it is the source of the
            // values.
            setDocumentFields(summaryDocument, importedDocuments);

            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }

            deleteSummaryDocument(summaryDocumentURN, destination, ProgressListener.EMPTY);

            return importedDocuments;

        } catch (DocumentOperationException.Canceled | DocumentImportException.Canceled e) {
            // A cancel during import or deletion keeps the documents already added to the
            // destination and returns them.
            return importedDocuments;
        } catch (DocumentImportException | IOException | DatabaseServiceException e) {
            // Import and database failures are reported as non-network errors. The documents added
            // before the failure are still returned.
            reportFailure(e, summaryDocument.getName(), false);
        }
        return importedDocuments;
    }

    /**
     *  Returns a Map, with a {@link GeneiousCloudSummaryDocument} as the key and the {@link AnnotatedPluginDocument}
     *  that wraps it as the value. Documents whose wrapped document cannot be loaded are ignored.
     * @param documents The {@link AnnotatedPluginDocument}s to look for summary documents in.
     */
    public static Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> getSummaryDocuments(Collection<AnnotatedPluginDocument> documents) {
        // The map is sized to the input, since every document could be a summary. getDocumentClass
        // is checked first, so only summary documents have their wrapped document loaded. Keys are
        // the summary objects, so two documents wrapping equal summaries leave only the later
        // entry.
        Map<GeneiousCloudSummaryDocument, AnnotatedPluginDocument> apdAssociatedWith = new HashMap<>(documents.size());
        documents.forEach(apd -> {
            try {
                if (GeneiousCloudSummaryDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                    apdAssociatedWith.put((GeneiousCloudSummaryDocument) apd.getDocument(), apd);
                }
            } catch (DocumentOperationException e) {
                LOGGER.debug("An exception occurred when trying to get the APD's wrapped document so this document will " +
                        "be ignored. For the record, the stack trace follows:", e);
            }
        });
        return apdAssociatedWith;
    }

    private List<File> downloadSummaries(GeneiousCloudService cloudService,
                                         GeneiousCloudSummaryDocument summaryDocument,
                                         ProgressListener progressListener) throws IOException, DocumentImportException.Canceled, DocumentOperationException.Canceled, ApiException {
        List<File> outputs = new ArrayList<>();

        Map<String, List<BlobInfo>> blobsToDownload = getBlobsToDownload(summaryDocument, cloudService);
        // Counts every blob across all entities and records its expected size, storing 0 when the
        // server gave none.
        int numBlobs = 0;
        Map<BlobInfo, Long> expectedSizes = new HashMap<>();
        for (Map.Entry<String, List<BlobInfo>> next : blobsToDownload.entrySet()) {
            List<BlobInfo> blobs = next.getValue();
            for (BlobInfo blob : blobs) {
                if (blob.getSizeInBytes() != null) {
                    expectedSizes.put(blob, blob.getSizeInBytes());
                } else {
                    expectedSizes.put(blob, 0l);
                }
                numBlobs++;
            }
        }

        // If we have no blobs, we fall back on downloading the file from its file information
        final CompositeProgressListener composite = new CompositeProgressListener(progressListener, numBlobs == 0 ? 1 : numBlobs);
        try {
            if (numBlobs > 0) {
                for (Map.Entry<String, List<BlobInfo>> next : blobsToDownload.entrySet()) {
                    String entityId = next.getKey();
                    List<BlobInfo> blobs = next.getValue();
                    for (BlobInfo blob : blobs) {
                        // Cancellation is checked before each blob request. The thrown Canceled
                        // discards the list of files already downloaded.
                        if (progressListener.isCanceled()) {
                            throw new DocumentImportException.Canceled();
                        }
                        String blobName = blob.getBlobName();

                        AuthenticatedApiManager authenticatedApiManager = cloudService.getAuthenticatedApiManager();
                        // The stream for one blob is opened through the manager and closed by
                        // try-with-resources once download returns or throws.
                        try (InputStream inputStream = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntityData(entityId, blobName));) {
                            composite.beginSubtask();
                            // Each blob gets its own temp file, named from the summary name, a
                            // dash and the blob name. It is listed in outputs before the copy
                            // starts.
                            File outputFile = FileUtilities.createTempFile(summaryDocument.getName() + "-" + blobName, true);
                            outputs.add(outputFile);
                            CloudApiUtilities.download(blobName, outputFile, inputStream, expectedSizes.get(blob), true, composite);
                        }
                    }
                }
            } else {
                File outputFile = FileUtilities.createTempFile(summaryDocument.getName() + "-" + FILE_BLOB_NAME, true);
                FileInfo fileInfo = summaryDocument.getFileInfo();
                // The temp file is added to outputs only after a download from the file info. With
                // no file info an error is logged and the result is an empty list.
                if (fileInfo != null) {
                    composite.beginSubtask();
                    CloudApiUtilities.downloadUrlToFile(fileInfo, outputFile, true, composite);
                    outputs.add(outputFile);
                } else {
                    LOGGER.error("Tried to download Summary with name: "+summaryDocument.getName()+", (ID: "+summaryDocument.getId()+") but no blobs or file info were found.");
                }
            }
        } finally {
            // Progress is forced to complete whether the downloads finished, failed or were
            // canceled.
            composite.setProgress(1.0);
        }
        return outputs;
    }

    private static Map<String, List<BlobInfo>> getBlobsToDownload(GeneiousCloudSummaryDocument summaryDocument, GeneiousCloudService cloudService) throws DocumentOperationException.Canceled {
        Map<String, List<BlobInfo>> blobsToDownload;
        // FILE entities are looked up on the server without a login prompt. Other entity types use
        // the blobs already recorded on the summary.
        if (summaryDocument.getEntityType() == EntityInfo.EntityTypeEnum.FILE) {
            blobsToDownload = new HashMap<>();
            try {
                AuthenticatedApiManager authenticatedApiManager = cloudService.getAuthenticatedApiManager();
                EntityInfo entityInfo = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntityInfo(summaryDocument.getId()), false);
                // Only blobs named FILE are kept, keyed by the summary id. If none has that name
                // the list is empty, numBlobs stays 0, and downloadSummaries falls back on the
                // file info.
                List<BlobInfo> fileBlobs = entityInfo.getBlobs().stream().filter(blobInfo -> blobInfo.getBlobName().equals(FILE_BLOB_NAME)).collect(Collectors.toList());
                blobsToDownload.put(summaryDocument.getId(), fileBlobs);
            } catch (ApiException ignored) {
                // On any error the map stays empty, so the caller falls back on the file information.
            }
        } else {
            blobsToDownload = summaryDocument.getAssociatedBlobs();
        }
        return blobsToDownload;
    }

    private List<AnnotatedPluginDocument> importFile(File f, WritableDatabaseService destination, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // A null file yields nothing to import.
        if (f == null) {
            return Collections.emptyList();
        }
        List<AnnotatedPluginDocument> importedDocuments = PluginUtilities.importDocuments(f, progressListener);
        // The documents are added to the destination. The list that addAndReturnGeneratedDocuments
        // gives back is what downloadAndAdd collects.
        return DocumentUtilities.addAndReturnGeneratedDocuments(importedDocuments, false, Collections.emptyList(), destination);
    }

    private void deleteSummaryDocument(URN cloudSummaryDocumentURN,
                                       WritableDatabaseService database,
                                       ProgressListener progressListener) throws DatabaseServiceException, DocumentOperationException.Canceled {
        // The URN is resolved through a collecting callback, which gathers the matching documents
        // so they can be removed one by one. The composite below has one subtask per document
        // found.
        SummaryDocumentRetrieveCallback callback = new SummaryDocumentRetrieveCallback();
        database.retrieve(new URN[]{cloudSummaryDocumentURN}, callback);
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, callback.getDocuments().size());
        for (AnnotatedPluginDocument document : callback.getDocuments()) {
            // Cancellation is checked before each removal, so documents already removed stay
            // removed.
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            composite.beginSubtask();
            database.removeDocument(document, composite);
        }
        composite.setProgress(1.0);
    }

    private void setDocumentFields(GeneiousCloudSummaryDocument summaryDocument, List<AnnotatedPluginDocument> documents) {
        // Every displayable field of the summary is written onto every imported document, using
        // the summary's value for that field's name. With 3 fields and 2 documents that is 6
        // setFieldValue calls.
        summaryDocument.getDisplayableFields().forEach(field ->
            documents.forEach(document ->
                document.setFieldValue(field, summaryDocument.getFieldValue(field.getName()))));
    }

    /**
     * Collects retrieved documents into one list. Bare PluginDocuments are wrapped in an
     * AnnotatedPluginDocument so both _add overloads add the same element type.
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
     * Builds an HTML message for the download dialog. Unless the failure counts as not found, the
     * root cause's message is appended, but only if it does not contain "xception". For example, a
     * root message of Connection refused with networkError true gives "Download failed due to
     * network error: Connection refused." inside the strong tags.
     */
    private void reportFailure(Exception e, @Nonnull String documentName, boolean networkError) {
        boolean notFound = e instanceof ForbiddenException; // Will be Forbidden (403) if the file was not found
        String message = "<strong>Download failed";
        if (notFound) {
            message += ": File not found";
        } else {
            if (networkError) {
                message += " due to network error";
            }
            String rootMessage = getRootCause(e).getMessage();
            if (rootMessage != null && !rootMessage.contains("xception")) {
                message  += ": " + rootMessage;
            }
        }
        // A period is added only when missing, so a message that already ends in one is not
        // doubled.
        if (!message.endsWith(".")) {
            message += ".";
        }
        message += "</strong>";
        String additional = notFound ? "\'" + documentName + "\' was not found and may have been deleted. If you " +
                "believe this is an error, click \u2018Show Details\u2019 then contact Support with the details included." :
                "Please try again later. If you continue to have a problem, click \u2018Show Details\u2019 then contact " +
                        "Support with the details included.";
        message += "\n\n" + additional;
        StringWriter stacktrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stacktrace));

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Download Failed", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
        // Under tests and scripts no dialog is shown, so the method then has no visible effect.
        if (!TestGeneious.isRunningTest() && !PluginUtilities.isRunningFromScript()) {
            Dialogs.showMoreOptionsDialog(dialogOptions, message, "\n<strong>Details</strong>\n" +
                    e.getMessage() + "\n" + stacktrace.toString());
        }
    }

    /**
     * Follows getCause recursively to the deepest throwable. An exception with no cause is its own
     * root.
     */
    private Throwable getRootCause(Throwable e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            return e;
        }
        return getRootCause(cause);
    }
}
