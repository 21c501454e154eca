/*
 * Uploads the selected documents to a cloud folder. The operation waits for the cloud database
 * update manager to initialise, rejects cloud summary documents, asks the user for a writable
 * destination on the UI thread, and warns when names clash with files already in that folder. For
 * each document it then checks the size against the server limit, exports a temporary
 * Geneious-format file, creates a file record on the server, streams the file in chunks and
 * attaches the document's XML as a blob. After all documents are uploaded, the new entities are
 * registered so their URNs can be selected. A static registry of URN strings, locked on itself,
 * blocks concurrent uploads of the same document. Cancellation is read from the progress listener
 * between steps and surfaces as DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.geneiouscloud.upload;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.ApplicationInfo;
import com.nordedex.nucleus.rest.model.CreateFileRequest;
import com.nordedex.nucleus.rest.model.CreateFileResponse;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.CloudDocumentOperation;
import com.nordedex.plugins.geneiouscloud.GeneiousCloudPlugin;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseUpdateManager;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudRootFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.components.ServiceTreeComboBox;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Document operation responsible for uploading documents to the Cloud.
 */
public class UploadDocumentOperation extends CloudDocumentOperation {

    /**
     * Positional argument 1 is the document name; shown when the document's URN is already in
     * TASKS_REGISTRY.
     */
    private static final String ALREADY_UPLOADING_MESSAGE = "<html><p><b>'%1$s' is already being uploaded.</b></p>" +
            "<p>To see the progress go to <i>Operations</i> under the <i>Sources</i> panel.</p></html>";

    /**
     * Arguments are the document name, the server limit in GB and the document size in GB, both
     * sizes printed to two decimals.
     */
    private static final String DOCUMENT_TOO_BIG_MESSAGE = "<html><p><b>'%1$s' cannot be uploaded.</b></p>" +
            "<p>Geneious has an upload limit of %2$.2fGB, and this file is %3$.2fGB.\n" +
            "</p></html>";

    /**
     * 1024 cubed is 1,073,741,824, which still fits in an int; it is only used as a divisor after
     * casting sizes to double.
     */
    private static final int GB_IN_BYTES = (1024 * 1024) * (1024);

    /**
     * Margin in bytes kept below the server's maximum upload size when checking a document's size.
     */
    private static final int FILE_SIZE_MARGIN = 1024 * 50;

    /**
     * URN strings of documents whose upload is in progress, shared by every instance; the shown
     * code reads and writes it only inside synchronized blocks on the set itself.
     */
    private static final Set<String> TASKS_REGISTRY = new LinkedHashSet<>();

    /**
     * Appended to the document name to form the server file name, and split off server names again
     * when looking for name clashes.
     */
    private static final String EXPORT_EXTENSION = ".geneious";


    public UploadDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        super(cloudServiceProvider);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Upload to Cloud", "Upload documents to the cloud for backup or sharing.", null, GeneiousActionOptions.Category.None)
                .setAvailableToWorkflows(false);
    }

    /**
     * Always returns an empty list; uploaded documents are reported by selecting their URNs
     * instead.
     */
    @Override
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // Polls every 50 ms until the update manager reports it is initialised; there is no upper
        // bound on the wait.
        while(!CloudDatabaseUpdateManager.isInitialized()) {
            ThreadUtilities.sleep(50);
        }

        // A single summary document anywhere in the selection cancels the whole operation before
        // any dialog or upload. Canceled is thrown even when the user has chosen not to see the
        // dialog again.
        for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
            if (annotatedDocument.getDocumentType().equals(GeneiousCloudSummaryDocument.CLOUD_SUMMARY_TYPE)) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upload Failed");
                String msg = "<b>Summary documents cannot be uploaded</b><br>This document represents the file " +
                        "\"" + annotatedDocument.getName() + "\" which already resides on the cloud.";
                Dialogs.showDialogWithDontShowAgain(dialogOptions,
                        msg,
                        "cloudSummaryUploadFailure",
                        "Don't show again");
                throw new DocumentOperationException.Canceled();
            }
        }

        // A lambda cannot assign local variables, so these atomics carry the chosen folder and the
        // cancel flag back out once invokeNowOrWait returns.
        final AtomicReference<GeneiousCloudFolderService> destinationRef = new AtomicReference<>();
        final AtomicBoolean wasCanceled = new AtomicBoolean(false);

        Runnable runnable = () -> {
            try {
                destinationRef.set(displayDestinationDialog());
            } catch (DocumentOperationException.Canceled canceled) {
                wasCanceled.set(true);
            }
        };

        // The destination dialog is built from Swing components, so it runs on the UI thread while
        // this thread blocks until it closes.
        ThreadUtilities.invokeNowOrWait(runnable);
        if (wasCanceled.get()){
            throw new DocumentOperationException.Canceled();
        }

        GeneiousCloudFolderService destination = destinationRef.get();
        String folderName = destination.getFolderName();
        String folderId = destination.getCloudFolderId();

        List<Item> allFilesInFolder = CloudApiUtilities.getAllFilesInFolder(folderId, true);
        // Strips the extension so server names compare with document names; for example
        // "Sample.geneious" becomes "Sample".
        List<String> allUploadedFileNames = allFilesInFolder
                .stream()
                .map(fileInfo -> ((String) fileInfo.getMetadata().get("name")).split(EXPORT_EXTENSION)[0])
                .collect(Collectors.toList());

        // Counts selected documents whose name matches an existing file; two selected documents
        // with the same clashing name are counted twice.
        int alreadyUploadedCounter = 0;
        for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
            if (allUploadedFileNames.contains(annotatedDocument.getName())) {
                alreadyUploadedCounter++;
            }
        }

        // The warning appears only when at least one name clashes; choosing Cancel throws
        // Canceled, while Continue uploads alongside the existing files.
        if (alreadyUploadedCounter > 0) {
            showAlreadyUploadedDialog(alreadyUploadedCounter, annotatedPluginDocuments.length,
                    UrlUtils.getUiFolderUrl(folderId), folderName);
        }

        // Relabels the cancel button only when the root listener is a ProgressFrame.
        if (progressListener instanceof CompositeProgressListener){
            ProgressListener rootProgressListener = ((CompositeProgressListener) progressListener).getRootProgressListener();
            if (rootProgressListener instanceof ProgressFrame) {
                ((ProgressFrame)rootProgressListener).setCancelButtonLabel("Stop");
            }
        }

        // An empty list comes back after a rejected size, a cancellation or offline mode, in which
        // case nothing is selected.
        List<URN> urns = uploadDocuments(destination, progressListener, annotatedPluginDocuments);
        DocumentUtilities.selectDocuments(urns);

        return Collections.emptyList();
    }

    /**
     * @param destination The destination to upload the PluginDocuments.
     * @return List of Urns associated with the uploaded docs, only returned if the upload completes successfully. Otherwise returns an empty list.
     *         The new URNs may be used to select nodes in the tree once refresh occurs.
     */
    public List<URN> uploadDocuments(GeneiousCloudFolderService destination, ProgressListener progressListener, AnnotatedPluginDocument... annotatedPluginDocuments) throws ApiException, DocumentOperationException {
        // The folder id is read once and reused for every server file created in this batch.
        String folderId = destination.getCloudFolderId();

        // Checking and adding every URN under one lock keeps two operations from both passing the
        // check for the same document.
        synchronized (TASKS_REGISTRY) {
            for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                String uploadTaskId = annotatedDocument.getURN().toString();
                if (TASKS_REGISTRY.contains(uploadTaskId)) {
                    Dialogs.showMessageDialog(String.format(ALREADY_UPLOADING_MESSAGE, annotatedDocument.getName()),
                            "Document already uploading");
                    return Collections.emptyList();
                }
                TASKS_REGISTRY.add(uploadTaskId);
            }
        }
        // The finally block removes this batch's URNs from the registry on every exit from the
        // try, including exceptions and early returns.
        try {
            // One equal subtask per document, so each document's progress covers its share of the
            // whole bar.
            CompositeProgressListener outerProgress = new CompositeProgressListener(progressListener, annotatedPluginDocuments.length);
            List<String> uploadedDocumentIds = new ArrayList<>();
            for (int i = 0; i < annotatedPluginDocuments.length; i++) {
                AnnotatedPluginDocument annotatedDocument = annotatedPluginDocuments[i];

                // With several documents the label carries a counter, for example "Uploading Seq
                // (2 of 5)".
                if (annotatedPluginDocuments.length <= 1) {
                    outerProgress.beginSubtask(String.format("Uploading %s", annotatedDocument.getName()));
                } else {
                    outerProgress.beginSubtask(
                        String.format("Uploading %s (%,d of %,d)", annotatedDocument.getName(), i + 1, annotatedPluginDocuments.length));
                }
                // The weights line up with the four subtasks started below: checking size,
                // exporting, creating the file on the server, and uploading.
                CompositeProgressListener innerProgress = new CompositeProgressListener(outerProgress, 0.1, 0.2, 0.1, 0.4);

                //The whole document size is checked against the server's maximum upload size, less a margin.
                innerProgress.beginSubtask("Checking size");
                // Application info is fetched again for every document in the loop.
                ApplicationInfo appInfo = getCloudService().getApplicationInfo();

                // The in-memory document size is compared, not the exported file length. With a
                // 1,073,741,824-byte limit and the 51,200-byte margin, anything over 1,073,690,624
                // bytes is rejected and the batch ends at this document.
                if (annotatedDocument.getSize() > appInfo.getMaxUploadSize() - FILE_SIZE_MARGIN) {
                    // For example, a 2,147,483,648-byte document shows as 2.00 GB.
                    double limitInGB = ((double)appInfo.getMaxUploadSize()) / GB_IN_BYTES;
                    double sizeInGB = ((double)annotatedDocument.getSize()) / GB_IN_BYTES;
                    Dialogs.showMessageDialog(String.format(DOCUMENT_TOO_BIG_MESSAGE, annotatedDocument.getName(),
                            limitInGB, sizeInGB), "Document too big");
                    return Collections.emptyList();
                }

                checkCancelledAndThrowCancelledException(innerProgress);
                innerProgress.beginSubtask("Exporting");
                File exportedFile = exportDocument(annotatedDocument);
                // The exported file's length, not getSize, is what the server is told and what
                // chunking is based on.
                long fileLengthBytes = exportedFile.length();
                checkCancelledAndThrowCancelledException(innerProgress);

                innerProgress.beginSubtask("Creating file on server");
                String mainDocName = annotatedDocument.getName() + EXPORT_EXTENSION;
                // The response supplies the cloud file id and the chunk size that the upload must
                // use.
                CreateFileResponse createFileResponse = createFileOnServer(mainDocName, fileLengthBytes, folderId);

                innerProgress.beginSubtask("Uploading");
                Integer chunkSizeBytes = createFileResponse.getChunkSize();
                String cloudFileID = createFileResponse.getId();
                // The id is recorded before the chunks are sent so that the entity can be looked
                // up after the loop.
                uploadedDocumentIds.add(cloudFileID);

                uploadFile(innerProgress, exportedFile, fileLengthBytes, chunkSizeBytes, cloudFileID);
                checkCancelledAndThrowCancelledException(innerProgress);

                // The document's XML, without its internal plugin document, is stored as the
                // "GeneiousXML" blob on the same cloud file.
                String apdXml = new XMLOutputter(Format.getPrettyFormat())
                        .outputString(annotatedDocument.toXMLExcludingInternalPluginDocument());
                // getBytes with a charset name declares UnsupportedEncodingException, an
                // IOException that the catch below handles.
                InputStream apdxmlStream = new ByteArrayInputStream(apdXml.getBytes(StandardCharsets.UTF_8.name()));
                CloudApiUtilities.putBlob(cloudFileID, "GeneiousXML", apdxmlStream);

            }
            outerProgress.setComplete();

            CloudDatabaseUpdateManager updateManager = CloudDatabaseUpdateManager.getInstance();

            // Entity info is fetched only after every upload has finished, then handed to the
            // update manager, which creates documents in the destination whose URNs are returned.
            List<EntityInfo> infoList = new ArrayList<>();
            for(String id : uploadedDocumentIds) {
                infoList.add(CloudApiUtilities.getEntityInfo(id));
            }

            return updateManager.registerEntityInfosAndCreateDocuments(destination, infoList).stream()
                    .map(AnnotatedPluginDocument::getURN)
                    .collect(Collectors.toList());
        } catch (IOException | ApiException | DatabaseServiceException e) {
            // In offline mode the failure is shown as a warning and the method falls through to
            // return an empty list; otherwise it is rethrown with the original cause.
            if (GeneiousCloudServiceStateManager.isOffline()) {
                DialogUtils.showOfflineModeWarningDialog();
            } else {
                throw new DocumentOperationException("Failed to upload: " + e.getMessage(), e);
            }
        } catch (DocumentOperationException.Canceled canceled) {
            //intentionally do nothing, the operation was cancelled
        } finally {
            synchronized (TASKS_REGISTRY) {
                for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                    TASKS_REGISTRY.remove(annotatedDocument.getURN().toString());
                }
            }
        }
        // Reached after an offline failure or a cancellation.
        return Collections.emptyList();
    }

    /**
     * For example, 10 bytes in 4-byte chunks gives 2 full chunks plus 1 leftover, so 3, while 8
     * bytes gives exactly 2. A zero-length file gives 0 chunks, and a chunk size of zero throws
     * ArithmeticException.
     */
    private static long calculateNumberOfChunks(long fileSizeBytes, long chunkSizeBytes) {
        //One extra chunk is needed when the file size is not an exact multiple of the chunk size.
        boolean isALeftoverChunk = (fileSizeBytes % chunkSizeBytes) > 0;
        return (fileSizeBytes / chunkSizeBytes) + (isALeftoverChunk ? 1 : 0);
    }

    /**
     * Builds one of three HTML messages: a single clash, some of the selection clashing, or all of
     * it clashing. With one clash the arguments give "already exists", the singular "document" and
     * "it"; otherwise "exist", "documents" and "them".
     */
    private void showAlreadyUploadedDialog(int alreadyUploadedDocuments, int totalDocsToUpload, String folderUrl, String folderName) throws DocumentOperationException.Canceled {
        boolean singleDocument = alreadyUploadedDocuments == 1;
        String singularS = singleDocument ? "s" : "";
        String pluralS = singleDocument ? "" : "s";
        String alreadyExistInFolder = String.format("already exist%s in <a href='%2$s'>%3$s</a>.</b>" +
                        "<p>Consider renaming the document%4$s before uploading so you can tell %5$s apart from the existing document%4$s.</p></html>",
                singularS, folderUrl, folderName, pluralS, singleDocument ? "it" : "them");
        String message;
        if (singleDocument) {
            message = "<html><b>A document with the same name " + alreadyExistInFolder;
        } else if (alreadyUploadedDocuments < totalDocsToUpload) {
            message = "<html><b>" + alreadyUploadedDocuments + " documents have the same name as documents that " + alreadyExistInFolder;
        } else {
            message = "<html><b>Documents with the same names " + alreadyExistInFolder;
        }

        String title = String.format("Document%s Already Uploaded", pluralS);
        // Cancel throws Canceled, which ends the whole operation before any upload starts.
        if (!Dialogs.showContinueCancelDialog(message, title, null, Dialogs.DialogIcon.INFORMATION)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Exports a single document into a new temporary file in Geneious format and wraps any
     * IOException in a DocumentOperationException.
     */
    private File exportDocument(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        try {
            File exportedFile = FileUtilities.createTempFile("GeneiousCloudPlugin", "TempFile", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(exportedFile, true, annotatedPluginDocument);
            return exportedFile;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export Geneious file.", e);
        }
    }

    /**
     * Registers the file name, destination folder and exact byte length with the server before any
     * bytes are sent; the returned response drives chunking.
     */
    private CreateFileResponse createFileOnServer(String name, long exportedFileLength, String folderId) throws DocumentOperationException.Canceled, ApiException {
        CreateFileRequest createFileRequest = new CreateFileRequest();
        createFileRequest.setFolderID(folderId);

        createFileRequest.setData("");
        createFileRequest.setName(name);
        createFileRequest.setSize(exportedFileLength);
        return CloudApiUtilities.initialiseFileUpload(createFileRequest);
    }

    /**
     * Streams the exported file to the server chunk by chunk. The stream supplier wraps a
     * FileInputStream in a ProgressInputStream, so reading bytes advances the upload subtask's
     * progress.
     */
    private void uploadFile(ProgressListener progressListener,
                              File file,
                              long fileLength,
                              long chunkSize,
                              String cloudFileId) throws DocumentOperationException, IOException, ApiException {
        // The count is cast to int for the chunker.
        long numberOfChunks = calculateNumberOfChunks(fileLength, chunkSize);
        InputStreamChunker fileStreamChunker = new InputStreamChunker(() ->
                        new ProgressInputStream(progressListener, new FileInputStream(file), fileLength),
                chunkSize,
                (int)numberOfChunks);

        while (fileStreamChunker.hasNextChunk()){
            // Cancellation is checked before each chunk, so a chunk already being sent completes
            // first.
            checkCancelledAndThrowCancelledException(progressListener);
            PartialInputStream chunkIS = null;
            try {
                chunkIS = fileStreamChunker.nextChunk();
                // The chunk number sent is one more than the chunker's current index.
                CloudApiUtilities.uploadChunk(cloudFileId, chunkIS, fileStreamChunker.getCurrentChunkIndex() + 1);
            } finally {
                // The chunk stream is closed even when uploadChunk throws; it is still null if
                // nextChunk itself failed.
                GeneralUtilities.attemptClose(chunkIS);
            }
        }
        checkCancelledAndThrowCancelledException(progressListener);
    }

    @Override
    public String getHelp() {
        return "Please select one or more documents to use Upload to Cloud.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more PluginDocuments of any type; summary documents are rejected later,
        // in _doCloudOperation.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Polled between upload steps so that Stop takes effect at the next check rather than
     * immediately.
     */
    private void checkCancelledAndThrowCancelledException(ProgressListener progressListener) throws DocumentOperationException.Canceled {
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Shows a folder picker limited to cloud roots with WRITE permission and returns the chosen
     * folder service; Cancel or closing the dialog throws Canceled.
     */
    private static GeneiousCloudFolderService displayDestinationDialog() throws DocumentOperationException.Canceled {
        OptionsPanel panel = new OptionsPanel();

        List<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();

        roots = roots.stream()
                .filter(writableDatabaseService ->
                        (writableDatabaseService instanceof GeneiousCloudRootFolderService &&
                                hasWritePermissions((GeneiousCloudRootFolderService)writableDatabaseService)))
                .collect(Collectors.toList());
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", null, Dialogs.DialogIcon.NO_ICON);

        // Decides which tree nodes the combo shows: cloud roots and folders with WRITE permission;
        // every other service is hidden.
        ServiceTreeComboBox.BooleanGetter visibilityDeterminator = (service) -> {
            if(service instanceof GeneiousCloudRootFolderService) {
                return hasWritePermissions((GeneiousCloudRootFolderService) service);
            }
            if(service instanceof GeneiousCloudFolderService) {
                return hasWritePermissions((GeneiousCloudFolderService) service);
            }
            return false;
        };

        ServiceTreeComboBox combo = new ServiceTreeComboBox(roots, null, visibilityDeterminator, false);
        // Caps the width at 400 pixels and keeps the preferred height.
        if(combo.getPreferredSize().getWidth() > 400) {
            combo.setPreferredSize(new Dimension(400, (int)combo.getPreferredSize().getHeight()));
        }

        panel.addSpanningComponent(combo);

        // Any result other than OK, including closing the window, counts as cancel.
        boolean clickedOk = Dialogs.showDialog(dialogOptions, panel).equals(Dialogs.OK);
        if(clickedOk) {
            return (GeneiousCloudFolderService) combo.getSelectedService();
        }
        else {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * True only when the user's permission list for the root contains WRITE.
     */
    private static boolean hasWritePermissions(GeneiousCloudRootFolderService service) {
        List<Item.PermissionsEnum> permissions = service.getUserPermissions();
        return permissions.contains(Item.PermissionsEnum.WRITE);
    }

    /**
     * Same WRITE test as the root overload, applied to a folder service.
     */
    private static boolean hasWritePermissions(GeneiousCloudFolderService service) {
        List<Item.PermissionsEnum> permissions = service.getUserPermissions();
        return permissions.contains(Item.PermissionsEnum.WRITE);
    }
}
