/*
 * Runs Nucleus REST requests for files, folders and experiment entities through the shared
 * AuthenticatedApiManager, which may prompt for login and reports a dismissed prompt as
 * DocumentOperationException.Canceled. The file and folder listings page through the server 100
 * entries at a time. The listing methods that take askUserToLogin turn a canceled login into an
 * empty result instead of throwing. Downloads fetch a content stream and copy it into a side file
 * next to the target, renaming it into place once the copy loop ends. The instance holds only the
 * manager, which every method reaches through call or run.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CreateFileRequest;
import com.nordedex.nucleus.rest.model.CreateFileResponse;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FileUpdates;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsContainer;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.ListEntityChildrenResponse;
import com.nordedex.nucleus.rest.model.ListFilesInFolderResponse;
import com.nordedex.nucleus.rest.model.ListFoldersInFolderResponse;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CloudApiUtilitiesImplementation {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudApiUtilitiesImplementation.class);

    /**
     * Every request fetches its API client from this manager inside the lambda passed to call or
     * run. The client is therefore looked up each time the manager invokes the lambda, not once
     * when the method starts.
     */
    private final AuthenticatedApiManager authenticatedApiManager;

    CloudApiUtilitiesImplementation(AuthenticatedApiManager authenticatedApiManager) {
        this.authenticatedApiManager = authenticatedApiManager;
    }

    /**
     * Initialises a file upload with the given {@link CreateFileRequest}.
     * The data returned by this method should be passed into a call to
     * {@link #uploadChunk(String, InputStream, int)} to upload a chunk for the created file.
     *
     * @param createFileRequest The request object to initialise the upload on the server
     * @return The Response from the server containing the info needed to begin uploading
     *
     * @throws DocumentOperationException.Canceled          if the user cancels when prompted to log in again to perform this operation.
     */
    public CreateFileResponse initialiseFileUpload(final CreateFileRequest createFileRequest)
            throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().createFile(createFileRequest));
    }


    public FolderInfo createFolder(String path, String parentId, List<FolderInfo.PermissionsEnum> permissions) throws DocumentOperationException.Canceled, ApiException {
        NewFolder newFolder = new NewFolder();
        newFolder.setName(path);
        newFolder.setParentID(parentId);

        // Delegates to the NewFolder overload, so the server receives only the name and parent id.
        // The permissions argument is never sent.
        FolderDetails details = createFolder(newFolder);

        // The returned FolderInfo is built locally, not fetched. Only the id comes from the
        // server; the name, kind and caller-supplied permissions are copied in, so any other
        // FolderInfo fields stay unset.
        FolderInfo folderInfo = new FolderInfo();
        folderInfo.id(details.getFolderID())
                .name(path)
                .kind(FolderInfo.KindEnum.FOLDER)
                .permissions(permissions);

        return folderInfo;
    }

    public FolderDetails createFolder(NewFolder newFolder) throws DocumentOperationException.Canceled, ApiException {
        // Returns only the container's data payload and discards the container.
        final FolderDetailsContainer folderDetailsResponse = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().createNewFolder(newFolder));
        return folderDetailsResponse.getData();
    }

    /**
     * Uploads a chunk of data to a given file.
     * This method may trigger a login popup to appear.
     * If it does and the user cancels the login popup, the upload will be canceled.
     *
     * @param fileId The fileId returned by a call to {@link #initialiseFileUpload(CreateFileRequest)}
     */
    public void uploadChunk(String fileId, final InputStream chunk, int chunkNum) throws IOException, DocumentOperationException.Canceled, ApiException {
        // Uses run rather than call because the upload has no result to pass back. The chunk
        // stream is handed to the API as is and is not closed here.
        authenticatedApiManager.run(() -> authenticatedApiManager.getNucleusCoreApi().uploadFileChunk(fileId, chunkNum, chunk));
    }


    public List<FileInfo> getAllFilesInFolder(String folderID, final boolean askUserToLogin) throws ApiException {
        List<FileInfo> results = new ArrayList<>();
        // Each request asks for up to 100 entries, starting at the number already collected. The
        // loop ends at the first empty or null page. For example, with 250 files the offsets are
        // 0, 100, 200 and then 250, where an empty page stops the loop.
        while(true) {
            final ListFilesInFolderResponse folderContentsResponse;
            try {
                // The lambda reads results.size() each time it runs, so every page request uses
                // the current offset. askUserToLogin is forwarded to the manager for every page.
                folderContentsResponse = authenticatedApiManager.call(
                        () -> authenticatedApiManager.getNucleusCoreApi().listFilesInFolder(folderID, results.size(), 100, null, null),
                        askUserToLogin
                );
            } catch (DocumentOperationException.Canceled e) {
                LOGGER.info("User canceled logging in when retrieving files in folder " + folderID);
                // A canceled login discards any pages already gathered and returns an empty list,
                // so callers cannot tell it from an empty folder.
                return Collections.emptyList();
            }

            List<FileInfo> files = folderContentsResponse.getData();
            if (files == null || files.size() == 0) {
                break;
            }

            results.addAll(files);
        }
        return results;
    }

    public List<FolderInfo> getAllFoldersInFolder(String folderID, final boolean askUserToLogin) throws ApiException {
        List<FolderInfo> results = new ArrayList<>();
        // Uses the same paging as the file listing, applied to subfolders: the offset is the count
        // collected so far, the page size is 100, and the loop stops on an empty or null page.
        while(true) {
            final ListFoldersInFolderResponse folderContentsResponse;
            try {
                folderContentsResponse = authenticatedApiManager.call(
                        () -> authenticatedApiManager.getNucleusCoreApi().listFoldersInFolder(folderID, results.size(), 100, null, null),
                        askUserToLogin
                );
            } catch (DocumentOperationException.Canceled e) {
                LOGGER.info("User canceled logging in when retrieving files in folder " + folderID);
                // As with files, cancellation returns an empty list and drops earlier pages.
                return Collections.emptyList();
            }

            List<FolderInfo> folders = folderContentsResponse.getData();
            if (folders == null || folders.size() == 0) {
                break;
            }

            results.addAll(folders);
        }
        return results;
    }

    public List<EntityInfo> getAllResultsInExperiment(String experimentId, final boolean askUserToLogin) throws ApiException {
        final ListEntityChildrenResponse folderContentsResponse;
        try {
            // Makes a single request with no offset or limit, so the one response is the whole
            // result.
            folderContentsResponse = authenticatedApiManager.call(
                    () -> authenticatedApiManager.getNucleusDataApi().listEntityChildren(experimentId),
                    askUserToLogin
            );
        } catch (DocumentOperationException.Canceled e) {
            LOGGER.info("User canceled logging in when retrieving files in folder " + experimentId);
            return Collections.emptyList();
        }

        return folderContentsResponse.getData();
    }

    public FileInfo getFileInformation(String fileID) throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().getFileInfo(fileID));
    }

    public FolderInfo getFolderInformation(String folderID) throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().getFolderInfo(folderID));
    }

    public void downloadUrlToFile(FileInfo fileInfo, File temporaryFile, boolean reportProgress, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled, ApiException {
        String fileId = fileInfo.getId();
        // Try-with-resources closes the content stream after download returns or throws, on top of
        // the close attempt inside download.
        try (InputStream inputStream = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().getFileContent(fileId))) {
            // Long.MAX_VALUE marks an unknown size. download checks for this exact value to switch
            // the listener to indeterminate progress.
            long expectedSize = Long.MAX_VALUE;
            if(fileInfo.getSize() != null) {
                expectedSize = fileInfo.getSize();
            } else {
                progressListener.setIndeterminateProgress();
            }
            download(fileInfo.getName(), temporaryFile, inputStream, expectedSize, reportProgress, progressListener);
        }
    }

    public void download(String nameForProgress, File temporaryFile, InputStream inputStream, long expectedSize, boolean reportProgress, ProgressListener progressListener) throws IOException {
        // We download to a temporary file so we don't overwrite any existing files if we are cancelled.
        File resultFile = new File(temporaryFile.getPath() + "_downloading");

        String progressMessage = "Downloading " + nameForProgress;

        final InputStream archiveInputStream;

        // With reportProgress off, the stream still goes through ProgressInputStream, but with the
        // empty listener. The caller's listener then gets no byte progress, though it can still be
        // set indeterminate and is still polled for cancellation.
        if(reportProgress) {
            progressListener.setMessage(progressMessage);
            progressListener.setTitle(progressMessage);
            archiveInputStream = new ProgressInputStream(progressListener, new BufferedInputStream(inputStream), expectedSize);
        } else {
            archiveInputStream = new ProgressInputStream(ProgressListener.EMPTY, new BufferedInputStream(inputStream), expectedSize);
        }
        if(expectedSize == Long.MAX_VALUE) {
            progressListener.setIndeterminateProgress();
        }

        BufferedOutputStream resultOutputStream = new BufferedOutputStream(new FileOutputStream(resultFile));
        try {
            long totalBytes = 0;
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in 1 KB reads. The cancel check runs after each read, so once the listener
            // reports cancellation the loop stops and the buffer just read is not written.
            while ((bytesRead = archiveInputStream.read(buffer)) >= 0 && !progressListener.isCanceled()) {
                resultOutputStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                if (reportProgress) {
                    String sizeMessage = StringUtilities.bytesToString(totalBytes);
                    progressListener.setMessage(progressMessage + " (" + sizeMessage + '/' + StringUtilities.bytesToString(expectedSize) + ')');
                }
            }
            resultOutputStream.close();
            // After the explicit close the reference is nulled, so the finally block's
            // attemptClose gets null instead of closing the stream a second time.
            resultOutputStream = null;

            // Any existing target is deleted first because File.renameTo is not guaranteed to
            // replace an existing file. A failed delete is only logged, leaving the rename to
            // report the failure.
            if (temporaryFile.exists() && !temporaryFile.delete()) {
                LOGGER.warn("Failed to delete output file : " + temporaryFile.getPath());
            }
            if (!resultFile.renameTo(temporaryFile)) {
                throw new IOException("Failed to rename temp file to " + temporaryFile.getName());
            }

        } finally {
            GeneralUtilities.attemptClose(archiveInputStream);
            GeneralUtilities.attemptClose(resultOutputStream);
            // After a successful rename the side file no longer exists. This delete therefore only
            // matters when the copy or the rename failed, and it removes the partial data.
            FileUtilities.deleteFileOrDirectory(resultFile, true);
        }
    }

    public void moveFile(String fileId, String fileName, String oldParentId, String newParentId) throws DocumentOperationException.Canceled, ApiException {
        FileUpdates fileUpdates = new FileUpdates();
        // Only the parent ids are set on the update, so the file's location changes and its name
        // does not. The fileName argument is not sent.
        fileUpdates.setNewParentID(newParentId);
        fileUpdates.setOldParentID(oldParentId);
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().moveFile(fileId, fileUpdates));
    }

    public void removeFile(String fileId) throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().deleteFile(fileId, true));
    }

    public void moveFolder(String folderID, FolderUpdates folderUpdateDetails) throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().moveFolder(folderID, folderUpdateDetails));
    }

    public void removeFolder(String folderID) throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().deleteFolder(folderID, true));
    }

}
