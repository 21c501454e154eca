/*
 * Uploads selected Geneious documents to a cloud folder picked in a dialog. Each document is
 * exported to a temporary Geneious-format file and sent in chunks to a server file record created
 * beforehand. It can also send an XML description of the document to a separate folder. A static
 * registry of document URNs under a shared lock stops the same document being uploaded by two
 * operations at once. After a successful upload, a note with the folder link and upload date is
 * saved on the local document, and the new server files are registered with the cloud database
 * update manager so their URNs can be selected.
 */
package com.nordedex.plugins.geneiouscloud;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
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
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseUpdateManager;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudRootFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.components.ServiceTreeComboBox;
import com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.upload.InputStreamChunker;
import com.nordedex.plugins.geneiouscloud.upload.PartialInputStream;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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
 * Document operation behind the "Upload to Cloud" action: the inherited cloud operation entry
 * calls _doCloudOperation, which gathers the destination and warnings and then hands off to
 * uploadDocuments for the per-document work.
 */
public class UploadDocumentOperation extends CloudDocumentOperation {

    /**
     * Formatted with the document name as argument 1; shown when any selected document's URN is
     * already in TASKS_REGISTRY.
     */
    private static final String ALREADY_UPLOADING_MESSAGE = "<html><p><b>'%1$s' is already being uploaded.</b></p><p>To see the progress go to <i>Operations</i> under the <i>Sources</i> panel.</p></html>";
    /**
     * Argument 1 is the name, 2 and 3 are the limit and file size in GB to two decimals; for a
     * 2^31-byte limit argument 2 renders as 2.00.
     */
    private static final String DOCUMENT_TOO_BIG_MESSAGE = "<html><p><b>'%1$s' cannot be uploaded.</b></p><p>Geneious has an upload limit of %2$.2fGB, and this file is %3$.2fGB.\n</p></html>";
    /**
     * 2^30 bytes, used only to turn byte counts into GB for the too-big message.
     */
    private static final int GB_IN_BYTES = 1073741824;
    /**
     * 51,200 bytes kept back from the server's maximum upload size, so a document is rejected once
     * its size exceeds that maximum minus this margin.
     */
    private static final int FILE_SIZE_MARGIN = 50 * 1024;

    /**
     * URN strings of documents currently being uploaded by any instance; every read and write
     * happens inside a block synchronized on this set.
     */
    private static final Set<String> TASKS_REGISTRY = new HashSet<>();
    /**
     * Appended to the document name to form the main server file name; when checking for existing
     * files, server names are split on it to recover the document name.
     */
    private static final String EXPORT_EXTENSION = ".geneious";
    /**
     * Marks the id of the companion XML file inside the main file's server name, after a tab.
     */
    public static final String XML_PREFIX = "xmlFile:";

    /**
     * Name, code and description of the note type that records where and when a document was
     * uploaded.
     */
    private static final String NOTE_NAME = "Geneious Account";
    private static final String NOTE_DESCRIPTION = "Metadata regarding this document on your Geneious Account.";
    private static final String NOTE_TYPE_CODE = "geneiousAccount";

    /**
     * Field holding the web URL of the destination folder.
     */
    private static final String FOLDER_LINK_FIELD_CODE = "folderLink";
    private static final String FOLDER_LINK_NOTE_NAME = "Link to Folder";
    private static final String FOLDER_LINK_NOTE_DESCRIPTION = "Folder this file was uploaded to.";

    /**
     * Field holding the time the metadata was saved.
     */
    private static final String UPLOADED_DATE_FIELD_CODE = "uploadedDate";
    private static final String UPLOADED_DATE_NOTE_DESCRIPTION = "Date this document was uploaded to the cloud";
    private static final String UPLOADED_DATE_NOTE_NAME = "Uploaded";

    /**
     * Package-private; the provider is handed to the superclass, which supplies getCloudService.
     */
    UploadDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        super(cloudServiceProvider);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Listed under the File menu at position .76 and kept out of workflows.
        return new GeneiousActionOptions("Upload to Cloud",
                "Upload documents to the cloud for backup or sharing.",
                null,
                GeneiousActionOptions.Category.None)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, .76)
                .setAvailableToWorkflows(false);
    }

    @Override
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // Polls every 50 ms until the update manager is ready, since uploads end by registering
        // files with it; there is no timeout.
        while(!CloudDatabaseUpdateManager.isInitialized()) {
            ThreadUtilities.sleep(50);
        }

        // Rejects the whole selection if any document is a cloud summary document; the dialog is
        // shown once and the operation is cancelled before any upload starts.
        for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
            if(annotatedDocument.getDocumentType().equals(GeneiousCloudSummaryDocument.CLOUD_SUMMARY_TYPE)) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upload Failed");
                String msg = "<b>Summary documents cannot be uploaded</b><br>This document represents the file \"" + annotatedDocument.getName() + "\" which already resides on the cloud.";
                Dialogs.showDialogWithDontShowAgain(dialogOptions, msg, "cloudSummaryUploadFailure", "Don't show again");
                throw new DocumentOperationException.Canceled();
            }
        }
        // The dialog runs through invokeNowOrWait, and the lambda cannot rethrow the checked
        // Canceled, so the chosen folder and the cancel flag are passed back through these
        // holders.
        AtomicReference<GeneiousCloudFolderService> destinationRef = new AtomicReference<>();
        AtomicBoolean wasCanceled = new AtomicBoolean(false);
        Runnable runnable = () -> {
            try {
                destinationRef.set(displayDestinationDialog());
            } catch (DocumentOperationException.Canceled canceled) {
                wasCanceled.set(true);
            }
        };
        ThreadUtilities.invokeNowOrWait(runnable);
        // Rethrows the cancellation on the calling thread so the operation stops before contacting
        // the server.
        if(wasCanceled.get()) {
            throw new DocumentOperationException.Canceled();
        }
        GeneiousCloudFolderService destination = destinationRef.get();
        String folderName = destination.getFolderName();
        final String folderId = destination.getCloudFolderId();


        //warn about adding pre-existing files
        List<FileInfo> allFilesInFolder = CloudApiUtilities.getAllFilesInFolder(folderId, true);
        // Strips the extension from each existing server file name so it can be compared with
        // plain document names; for example "Sample.geneious" becomes "Sample".
        List<String> allUploadedFileNames = allFilesInFolder.stream()
                .map(fileInfo -> fileInfo.getName().split(EXPORT_EXTENSION)[0]).collect(Collectors.toList());
        // Counts selected documents whose names match an existing file in the folder; duplicates
        // only trigger a warning, and the user may continue.
        int alreadyUploadedCounter = 0;
        for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
            if (allUploadedFileNames.contains(annotatedDocument.getName())) {
                alreadyUploadedCounter++;
            }
        }

        if (alreadyUploadedCounter > 0) {
            showAlreadyUploadedDialog(alreadyUploadedCounter, annotatedPluginDocuments.length, UrlUtils.getUiFolderUrl(folderId), folderName);
        }

        // When the listener is part of a progress frame, its cancel button is relabelled "Stop";
        // cancelling is checked between steps and chunks, so work already sent stays on the
        // server.
        if (progressListener instanceof CompositeProgressListener) {
            ProgressListener rootProgressListener = ((CompositeProgressListener) progressListener).getRootProgressListener();
            if (rootProgressListener instanceof ProgressFrame) {
                ((ProgressFrame) rootProgressListener).setCancelButtonLabel("Stop");
            }
        }

        // Documents that were uploaded are selected in the UI; an empty list is returned because
        // the operation produces no new local documents.
        List<URN> urns = uploadDocuments(destination, progressListener, annotatedPluginDocuments);

        //select the newly uploaded documents
        DocumentUtilities.selectDocuments(urns);
        return Collections.emptyList();
    }

    /**
     *
     * @param destination destination folder
     * @param progressListener progress listener to monitor progress. This listener's {@link ProgressListener#setComplete()} is called when the upload is complete.
     * @param annotatedPluginDocuments documents to upload
     * @return Urns of uploaded documents
     * @throws ApiException if the upload request fails
     * @throws DocumentOperationException if the upload fails
     */
    public List<URN> uploadDocuments(GeneiousCloudFolderService destination, ProgressListener progressListener, AnnotatedPluginDocument... annotatedPluginDocuments) throws ApiException, DocumentOperationException {
        // Reads the manager once so each document's size check can ask it for the current
        // application limits.
        AuthenticatedApiManager authenticatedApiManager = getCloudService().getAuthenticatedApiManager();
        final String folderId = destination.getCloudFolderId();
        // Checks every document before registering any, so a clash leaves the registry unchanged;
        // that return comes before the try, so the finally below does not remove entries owned by
        // the other upload.
        synchronized (TASKS_REGISTRY) {
            for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                String uploadTaskId = annotatedDocument.getURN().toString();
                if (TASKS_REGISTRY.contains(uploadTaskId)) {
                    Dialogs.showMessageDialog(String.format(ALREADY_UPLOADING_MESSAGE, annotatedDocument.getName()), "Document already uploading");
                    return Collections.emptyList();
                }
            }
            for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                TASKS_REGISTRY.add(annotatedDocument.getURN().toString());
            }
        }

        try {
            // Splits progress evenly across documents; each document then gets an inner listener
            // weighted 0.1, 0.2, 0.1, 0.4 and 0.05 for its five named subtasks.
            CompositeProgressListener outerProgress = new CompositeProgressListener(progressListener, annotatedPluginDocuments.length);
            //upload the files
            List<String> uploadedDocumentIds = new ArrayList<>();
            for (int i = 0; i < annotatedPluginDocuments.length; i++) {
                AnnotatedPluginDocument annotatedDocument = annotatedPluginDocuments[i];
                // A single document gets a plain label; with several, the label gains a counter,
                // for example "Uploading Sample (2 of 5)".
                if(annotatedPluginDocuments.length <= 1) {
                    outerProgress.beginSubtask(String.format("Uploading %s", annotatedDocument.getName()));
                }else {
                    outerProgress.beginSubtask(String.format("Uploading %s (%,d of %,d)", annotatedDocument.getName(), i + 1, annotatedPluginDocuments.length));
                }

                CompositeProgressListener innerProgress = new CompositeProgressListener(outerProgress, new double[]{0.1, 0.2, 0.1, 0.4, 0.05});
                innerProgress.beginSubtask("Checking size");
                // The limit is fetched for every document; an oversized one shows a dialog and
                // stops the whole batch with an empty list, leaving earlier documents uploaded but
                // unregistered.
                ApplicationInfo appInfo = authenticatedApiManager.getApplicationInfo();
                if (annotatedDocument.getSize() > (appInfo.getMaxUploadSize() - FILE_SIZE_MARGIN)) {
                    // Example: a 3-GB document against a 2^31-byte limit reports 2.00GB and
                    // 3.00GB.
                    double limitInGB = appInfo.getMaxUploadSize() / (double) GB_IN_BYTES;
                    double sizeInGB = annotatedDocument.getSize() / (double) GB_IN_BYTES;
                    Dialogs.showMessageDialog(String.format(DOCUMENT_TOO_BIG_MESSAGE, annotatedDocument.getName(), limitInGB, sizeInGB), "Document too big");
                    return Collections.emptyList();
                }

                checkCancelledAndThrowCancelledException(innerProgress);
                innerProgress.beginSubtask("Exporting");
                // The exported temporary file's length, not the in-memory size checked above, is
                // what the server is told and what chunking is based on.
                File exportedFile = exportDocument(annotatedDocument);
                long fileLengthBytes = exportedFile.length();

                checkCancelledAndThrowCancelledException(innerProgress);
                innerProgress.beginSubtask("Creating file on server");

                // Pretty-printed XML of the document without its internal plugin document is
                // written to a temporary file to be sent as a companion upload.
                String apdXml = new XMLOutputter(Format.getPrettyFormat()).outputString(annotatedDocument.toXMLExcludingInternalPluginDocument());
                File apdFile = FileUtilities.createTempFile("apd", ".apdxml", true);
                FileUtilities.writeTextToFile(apdFile, apdXml);

                // A null id means no companion XML file is created, so the main file name gets no
                // suffix.
                final String xmlFolder = getXMLFolderID();

                CreateFileResponse createApdFileResponse = null;
                if(xmlFolder != null) {
                     createApdFileResponse = createFileOnServer(annotatedDocument.getName(), apdFile.length(), xmlFolder);
                    checkCancelledAndThrowCancelledException(innerProgress);
                }

                // Example: a document "Sample" whose XML file was created with id X is sent as
                // "Sample.geneious", a tab, then "xmlFile:X".
                String suffix = createApdFileResponse == null ? "" : "\t" + XML_PREFIX + createApdFileResponse.getId();
                String mainDocName = annotatedDocument.getName() + EXPORT_EXTENSION + suffix;
                // The server record must exist before uploading because it supplies the file id
                // and the chunk size to use.
                CreateFileResponse createGeneiousFileResponse = createFileOnServer(mainDocName, fileLengthBytes, folderId);

                innerProgress.beginSubtask("Uploading");
                // The companion XML uploads with an empty listener, so it neither moves the
                // progress bar nor responds to the user's cancel.
                if(createApdFileResponse != null) {
                    uploadFile(ProgressListener.EMPTY,
                            new FileInputStream(apdFile),
                            apdFile.length(),
                            createApdFileResponse.getChunkSize(),
                            createApdFileResponse.getId());
                }

                Integer chunkSizeBytes = createGeneiousFileResponse.getChunkSize();

                // The id is stored before its chunks are sent; the list later drives registration
                // of all files once every document has finished.
                uploadedDocumentIds.add(createGeneiousFileResponse.getId());
                uploadFile(innerProgress, new FileInputStream(exportedFile), fileLengthBytes, chunkSizeBytes, createGeneiousFileResponse.getId());

                innerProgress.beginSubtask("Saving metadata");
                // Runs only after all chunks are sent, so a document gets the note only once its
                // upload has completed.
                addInfoInGeneious(annotatedDocument, folderId);

                checkCancelledAndThrowCancelledException(innerProgress);
                innerProgress.setComplete();
            }
            outerProgress.setComplete();

            // Server metadata for every uploaded file is fetched only after the whole batch, then
            // registered under the destination; the URNs of the resulting documents become the
            // return value.
            CloudDatabaseUpdateManager updateManager = CloudDatabaseUpdateManager.getInstance();
            List<FileInfo> infoList = new ArrayList<>();
            for(String id : uploadedDocumentIds) {
                infoList.add(CloudApiUtilities.getFileInformation(id));
            }
            return updateManager.registerFileInfo(destination, infoList).stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList());

        } catch (IOException | ApiException e) {
            // Server and file errors are wrapped with the cause's message; a cancel is swallowed
            // so it ends quietly with an empty list.
            throw new DocumentOperationException("Failed to upload: " + e.getMessage(), e);
        } catch (DocumentOperationException.Canceled canceled) {
            //cancelled so no point throwing an exception
        } finally {
            // Runs on success, failure and cancel alike, releasing every URN this call added so
            // the same documents can be uploaded again.
            synchronized (TASKS_REGISTRY) {
                for(AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                    TASKS_REGISTRY.remove(annotatedDocument.getURN().toString());
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when database spikes are disabled; otherwise picks one of two fixed folder ids
     * depending on whether the saved API server address starts with a particular prefix.
     */
    private static String getXMLFolderID() {
        if(GeneiousCloudService.isDisableDbSpikes()) {
            return null;
        }else {
            if(UrlUtils.getSavedApiServerAddress().startsWith("https://qa")) {
                return "d55fa3a0-d588-4237-be8a-c3e866b2e17c";
            }
            return "591c8bc4-75bd-4281-9fe9-c8b77d9fde63";
        }
    }

    /**
     * Ceiling division: a 10-byte file with 4-byte chunks gives 2 full chunks plus 1 leftover, so
     * 3; an 8-byte file gives exactly 2; an empty file gives 0.
     */
    private static long calculateNumberOfChunks(long fileSizeBytes, long chunkSizeBytes) {
        boolean isALeftoverChunk = fileSizeBytes % chunkSizeBytes > 0;
        return (fileSizeBytes / chunkSizeBytes) + (isALeftoverChunk ? 1 : 0);
    }

    private void showAlreadyUploadedDialog(int alreadyUploadedDocuments, int totalDocsToUpload, String folderUrl, String folderName) throws DocumentOperationException.Canceled {
        // The two suffixes are opposites: one document gives "exists" and "document", several give
        // "exist" and "documents".
        boolean singleDocument = alreadyUploadedDocuments == 1;
        String singularS = singleDocument ? "s" : "";
        String pluralS = singleDocument ? "" : "s";
        // Argument 1 is the verb ending, 2 the link target, 3 the folder name, 4 the noun plural
        // and 5 the pronoun "it" or "them".
        String alreadyExistInFolder = String.format("already exist%s in <a href='%2$s'>%3$s</a>.</b>" +
                "<p>Consider renaming the document%4$s before uploading so you can tell %5$s apart" +
                " from the existing document%4$s.</p></html>",
                singularS, folderUrl, folderName, pluralS, singleDocument ? "it" : "them");

        String message;
        // Three wordings: one duplicate; some but not all selected documents duplicated, which
        // states the count; or every selected document duplicated.
        if(singleDocument) {
            message = "<html><b>A document with the same name " + alreadyExistInFolder;
        }else if(alreadyUploadedDocuments < totalDocsToUpload) {
            message = "<html><b>" + alreadyUploadedDocuments + " documents have the same name as documents that "
                    + alreadyExistInFolder;
        }else {
            message = "<html><b>Documents with the same names " + alreadyExistInFolder;
        }

        // Title becomes "Document Already Uploaded" or "Documents Already Uploaded".
        String title = String.format("Document%s Already Uploaded", pluralS);
        // Choosing Cancel aborts the whole operation before any upload begins.
        if (!Dialogs.showContinueCancelDialog(message, title, null, Dialogs.DialogIcon.INFORMATION)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private File exportDocument(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        try {
            // The temporary file is created with the library's delete-on-exit flag set and then
            // overwritten by the export.
            File exportedFile = FileUtilities.createTempFile("GeneiousCloudPlugin", "TempFile", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(exportedFile, true, annotatedPluginDocument);
            return exportedFile;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export Geneious file.", e);
        }
    }

    /**
     * Registers a file of the given name and byte size in the folder with empty data and returns
     * the server's response carrying the new id and chunk size.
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
     * Uploads a file to the server in chunks
     * @param progressListener listener that reports the upload progress and can cancel it
     * @param inputStream the input stream to the file to upload
     * @param fileLength the length of the file which |inputStream| represents
     * @param chunkSize the size of each chunk in bytes
     * @param cloudFileId the id of the file on the server
     * @throws DocumentOperationException if a chunk fails to upload or the upload is cancelled
     */
    private void uploadFile(ProgressListener progressListener, InputStream inputStream, long fileLength, long chunkSize, String cloudFileId) throws DocumentOperationException {
        // Wrapping the stream makes every byte the chunker reads advance the listener against
        // fileLength, so progress follows bytes read for each chunk.
        final ProgressInputStream progressStream = new ProgressInputStream(progressListener, inputStream, fileLength);
        long numberOfChunks = calculateNumberOfChunks(fileLength, chunkSize);
        // The chunker pulls from the one shared progress stream, so chunks are read in order and
        // each continues where the previous one stopped.
        InputStreamChunker fileStreamChunker = new InputStreamChunker(() -> progressStream, chunkSize, (int)numberOfChunks);
        while(fileStreamChunker.hasNextChunk()) {
            // Cancel is checked before each chunk, so stopping takes effect between chunks and
            // never part-way through one.
            checkCancelledAndThrowCancelledException(progressListener);
            PartialInputStream chunkIS = null;

            //Upload the chunk
            try {
                chunkIS = fileStreamChunker.nextChunk();
                // The chunker's current index plus one is sent as the part number.
                CloudApiUtilities.uploadChunk(cloudFileId, chunkIS, fileStreamChunker.getCurrentChunkIndex() + 1);
            } catch (ApiException | IOException e) {
                throw new DocumentOperationException("Upload failed. Please try again.", e);
            } finally {
                // Each chunk stream is closed whether or not its upload succeeded.
                GeneralUtilities.attemptClose(chunkIS);
            }
        }
        // A final check turns a cancel made during the last chunk into Canceled before the caller
        // records metadata.
        checkCancelledAndThrowCancelledException(progressListener);

    }

    /**
     * Records the destination folder link and the current time in a note on the local document.
     */
    private void addInfoInGeneious(AnnotatedPluginDocument annotatedDocument, String folderId) throws DocumentOperationException.Canceled {
        String folderLink = UrlUtils.getUiFolderUrl(folderId);

        List<DocumentNoteField> noteFields = new ArrayList<>();
        DocumentNoteField folderLinkNoteField = DocumentNoteField.createTextNoteField(FOLDER_LINK_NOTE_NAME, FOLDER_LINK_NOTE_DESCRIPTION, FOLDER_LINK_FIELD_CODE, Collections.emptyList(), false);
        DocumentNoteField timeUploadedNoteField = DocumentNoteField.createDateNoteField(UPLOADED_DATE_NOTE_NAME, UPLOADED_DATE_NOTE_DESCRIPTION, UPLOADED_DATE_FIELD_CODE, Collections.emptyList(), false);
        noteFields.add(folderLinkNoteField);
        noteFields.add(timeUploadedNoteField);

        // The note type is created and registered on first use; if it already exists, these two
        // field definitions are set on it so it carries both fields.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(NOTE_TYPE_CODE);
        if(noteType == null) {
            noteType = DocumentNoteUtilities.createNewNoteType(NOTE_NAME, NOTE_TYPE_CODE, NOTE_DESCRIPTION, noteFields, true);
            DocumentNoteUtilities.setNoteType(noteType);
        }else {
            noteFields.forEach(noteType::setField);
        }

        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(FOLDER_LINK_FIELD_CODE, folderLink);
        note.setFieldValue(UPLOADED_DATE_FIELD_CODE, new Date());
        // Editable notes are fetched, this note replaces any earlier one of its type, and the
        // change is saved.
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
        documentNotes.setNote(note);
        documentNotes.saveNotes(false);
    }

    @Override
    public String getHelp() {
        return "Please select one or more documents to use Upload to Cloud.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of one or more documents.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE) };
    }

    /**
     * Turns a cancel request on the listener into a Canceled exception, used between steps so
     * later steps are skipped.
     */
    private void checkCancelledAndThrowCancelledException(ProgressListener progressListener) throws DocumentOperationException.Canceled {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Shows a tree of cloud folders the user can write to and returns the chosen folder, or throws
     * Canceled if the dialog is not closed with OK.
     */
    private static GeneiousCloudFolderService displayDestinationDialog() throws DocumentOperationException.Canceled {
        OptionsPanel panel = new OptionsPanel();
        List<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();
        // Only cloud root folder services carrying WRITE permission are kept as tree roots.
        roots = roots.stream()
                .filter(writableDatabaseService -> writableDatabaseService instanceof GeneiousCloudRootFolderService && hasWritePermissions((GeneiousCloudRootFolderService) writableDatabaseService))
                .collect(Collectors.toList());
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", null, Dialogs.DialogIcon.NO_ICON);
        // Decides which tree nodes appear: cloud root and folder services with WRITE, nothing
        // else.
        ServiceTreeComboBox.BooleanGetter visibilityDeterminator = service -> {
            if (service instanceof GeneiousCloudRootFolderService) {
                return hasWritePermissions((GeneiousCloudRootFolderService) service);
            }
            if (service instanceof GeneiousCloudFolderService) {
                return hasWritePermissions((GeneiousCloudFolderService) service);
            }
            return false;
        };
        ServiceTreeComboBox combo = new ServiceTreeComboBox(roots, null, visibilityDeterminator, false);
        // Long folder names would make the combo too wide, so its preferred width is capped at 400
        // pixels while its height is kept.
        if (combo.getPreferredSize().getWidth() > 400.0d) {
            combo.setPreferredSize(new Dimension(400, (int) combo.getPreferredSize().getHeight()));
        }
        panel.addSpanningComponent(combo);
        final boolean clickedOk = Dialogs.showDialog(dialogOptions, panel).equals(Dialogs.OK);

        if (clickedOk) {
            // The selected service is cast to the folder type the upload needs.
            return (GeneiousCloudFolderService) combo.getSelectedService();
        }
        throw new DocumentOperationException.Canceled();
    }

    /**
     * True when the root folder's permission list contains WRITE.
     */
    private static boolean hasWritePermissions(GeneiousCloudRootFolderService service) {
        List<FolderInfo.PermissionsEnum> permissions = service.getPermissions();
        return permissions.contains(FolderInfo.PermissionsEnum.WRITE);
    }

    /**
     * Same check for non-root folders, which are a separate type.
     */
    private static boolean hasWritePermissions(GeneiousCloudFolderService service) {
        List<FolderInfo.PermissionsEnum> permissions = service.getPermissions();
        return permissions.contains(FolderInfo.PermissionsEnum.WRITE);
    }

}
