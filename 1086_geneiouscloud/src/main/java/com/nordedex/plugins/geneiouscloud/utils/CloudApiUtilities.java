package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CreateFileRequest;
import com.nordedex.nucleus.rest.model.CreateFileResponse;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.GenericFolderAccessControlList;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudApiUtilities {

    /**
     * Null until initialize runs; every public method except isNetworkException calls
     * checkInitialized first, so calling one before login throws IllegalStateException instead of
     * failing with a NullPointerException.
     */
    private static CloudApiUtilitiesImplementation implementation = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudApiUtilities.class);

    private CloudApiUtilities(){}

    /**
     * This method MUST be called before any of the following methods, after a successful login.
     */
    public static void initialize(AuthenticatedApiManager authenticatedApiManager) {
        // Each call replaces the previous implementation, so a later login rebinds every static
        // method to the new AuthenticatedApiManager.
        implementation = new CloudApiUtilitiesImplementation(authenticatedApiManager);
        LOGGER.info("Initialized CloudFileUtilities with server address " + UrlUtils.getSavedApiServerAddress());
    }

    /**
     * Guard shared by every delegating method; the message names login because that is where
     * initialize is expected to run.
     */
    private static void checkInitialized() {
        if (implementation == null) {
            throw new IllegalStateException("CloudApiUtilities has not been initialized yet. This should happen after " +
                    "a successful login (manually or automatically).");
        }
    }
    /**
     * Request an upload ID for a file to be uploaded in chunks.
     *
     * @param createFileRequest information about the file to be uploaded
     * @return the server's response for the new file
     * @throws DocumentOperationException.Canceled
     */
    public static CreateFileResponse initialiseFileUpload(CreateFileRequest createFileRequest) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.initialiseFileUpload(createFileRequest);
    }

    /**
     * Chunk numbering and the file ID come from the response of initialiseFileUpload, which must
     * run first.
     */
    public static void uploadChunk(String fileId, InputStream chunkInputStream, int chunkNumber)
            throws IOException, DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        implementation.uploadChunk(fileId, chunkInputStream, chunkNumber);
    }

    /**
     * Create a folder in the NucleusFileSystem
     *
     * @param name The name that the folder should show up as in the folder tree
     * @param parentId The (OUR) ID of the folder that this folder should be a child of
     * @return The resulting folder
     * @throws DocumentOperationException.Canceled
     */
    public static Item createFolder(
            String name,
            String parentId,
            List<Item.PermissionsEnum> permissions
    ) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.createFolder(name, parentId, permissions);
    }

    /**
     * Create a folder in the NucleusFileSystem
     *
     * @param newFolder The details of the folder to create
     * @return The resulting folder
     * @throws DocumentOperationException.Canceled
     */
    public static FolderDetails createFolder(NewFolder newFolder) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.createFolder(newFolder);
    }

    /**
     * Search for all files in a folder. Will not go into subfolders.
     *
     * @param folderId The ID of the folder to search
     * @param askUserToLogin If we need to login to get the files, whether we should ask user to login or silently fail.
     * @return List of the files contained in the folder. If none, will return an empty list.
     */
    public static List<Item> getAllFilesInFolder(String folderId, boolean askUserToLogin) throws ApiException {
        checkInitialized();
        return implementation.getAllFilesInFolder(folderId, askUserToLogin);
    }

    /**
     * Search for all folders in a folder subtree (Depth = 0)
     *
     * @param folderId The ID of the folder to search
     * @param askUserToLogin If we need to login to get the folders, whether we should ask user to login or silently fail.
     * @return List of the folders contained in the folder. If none, will return an empty list.
     */
    public static List<Item> getAllFoldersInFolderAndSubtree(String folderId, boolean askUserToLogin) throws ApiException {
        checkInitialized();
        // The true flag makes the implementation request depth 0 from the server, which this class
        // treats as the whole subtree rather than direct children only.
        return implementation.getAllFoldersInFolder(folderId, true, askUserToLogin);
    }

    /**
     * Search for all folders in a folder. Will not go into subfolders.
     *
     * @param folderId The ID of the folder to search
     * @param askUserToLogin If we need to login to get the folders, whether we should ask user to login or silently fail.
     * @return List of the folders contained in the folder. If none, will return an empty list.
     */
    public static List<Item> getAllFoldersInFolder(String folderId, boolean askUserToLogin) throws ApiException {
        checkInitialized();
        // The false flag requests depth 1, so only direct child folders are returned.
        return implementation.getAllFoldersInFolder(folderId, false, askUserToLogin);
    }

    /**
     * Returns information about a file
     *
     * @param fileId The (OUR) ID of the file to get information about
     * @return The file info
     * @throws DocumentOperationException.Canceled
     */
    public static FileInfo getFileInformation(String fileId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getFileInformation(fileId);
    }

    /**
     * Returns information about a folder
     *
     * @return The folder info
     * @throws DocumentOperationException.Canceled
     */
    public static FolderInfo getFolderInformation(String folderId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getFolderInformation(folderId);
    }

    /**
     * Downloads the content of a file from the NucleusServer into the given output file. The expected size is read
     * from the item's metadata; if it is missing, progress is shown as indeterminate.
     *
     * @param fileItem The file to be downloaded
     * @param outputFile The file to download the contents to
     * @param showProgress When false, no messages or progress will be shown to the user
     * @param progressListener Progress and messages from the ProgressListener are shown if showProgress is true.
     * @throws DocumentOperationException.Canceled if the use cancels the operation
     * @throws IOException If the download could not be completed due to an IOException
     * @throws ApiException If there is an error in response from the API
     */
    public static void downloadUrlToFile(Item fileItem, File outputFile, boolean showProgress, ProgressListener progressListener)
            throws IOException, DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        // If the item has no size metadata, the expected size is treated as unknown and progress
        // switches to indeterminate.
        implementation.downloadUrlToFile(fileItem, outputFile, showProgress, progressListener);
    }

    /**
     * Downloads data from given input stream and saves it in given output File (but first downloads to temp file so
     * as to not break any existing file if not successful)
     *
     * @param nameForProgress name to display in the progress bar
     * @param outputFile file to save output
     * @param inputStream input stream of data
     * @param expectedSize expected size of data in bytes
     * @param showProgress whether to actually show a progress bar with progress updates
     * @param progressListener listener to deal with progress/completion of download
     * @throws java.io.IOException
     */
    public static void download(
            final String nameForProgress,
            final File outputFile,
            final InputStream inputStream,
            final long expectedSize,
            final boolean showProgress,
            final ProgressListener progressListener
    ) throws IOException {
        checkInitialized();
        // Writes to a temporary sibling file first, so a failed or cancelled download does not
        // overwrite an existing output file.
        implementation.download(nameForProgress, outputFile, inputStream, expectedSize, showProgress, progressListener);
    }


    /**
     * Moves a file from one folder to another in (OUR) folder chain.
     * @param id The (OUR) ID of the file to be moved
     * @param name The (OUR) name of the file
     * @param oldParentId The (OUR) ID of the old parent (sourceId)
     * @param newParentId The (OUR) ID of the new parent folder (targetId)
     */
    public static void moveFile(String id, String name, String oldParentId, String newParentId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        implementation.moveFile(id, name, oldParentId, newParentId);
    }

    /**
     * Deletes a file from NucleusServer
     * @param fileId The (OUR) ID of the file to be deleted
     * @throws DocumentOperationException.Canceled
     */
    public static void removeFile(String fileId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        implementation.removeFile(fileId);
    }

    /**
     * Moves a folder to another parent folder in (OUR) folder chain. Also allows a rename of the folder
     * @param folderId The (OUR) ID of the folder to be moved
     * @param parentId The (OUR) ID of the current parent folder
     * @param newParentId The (OUR) ID of the new parent folder
     * @param name The name of the folder
     */
    public static void moveFolder(String folderId, String parentId, String newParentId, String name)
            throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        // Only folder moves build their request object here; moveFile passes plain IDs and the
        // implementation builds its own FileUpdates.
        FolderUpdates updates = new FolderUpdates();
        // The name is always sent along with the move, so passing a different name renames the
        // folder in the same request.
        updates.setName(name);
        updates.setOldParentID(parentId);
        updates.setNewParentID(newParentId);
        implementation.moveFolder(folderId, updates);
    }

    /**
     * Deletes a folder from NucleusServer
     *
     * @param folderId The (OUR) ID of the folder to be deleted
     * @throws DocumentOperationException.Canceled
     */
    public static void removeFolder(String folderId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        implementation.removeFolder(folderId);
    }


    /**
     * Returns the permissions of all principals with access to a given folder
     * @param folderId The (OUR) folderID of the node to get the permissions of
     * @return The access control entries of the folder, or an empty list if there are none
     * @throws DocumentOperationException.Canceled
     */
    public static List<PrincipalPermissions> getAccessControlList(String folderId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getAccessControlList(folderId);
    }

    /**
     * Returns at most the first 100 users; cancelling the login yields an empty list.
     */
    public static List<UserPrincipal> getUserList(String orgId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getUserList(orgId);
    }

    /**
     * Returns at most the first 100 groups; cancelling the login yields an empty list.
     */
    public static List<GroupPrincipal> getGroupList(String orgId) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getGroupList(orgId);
    }

    /**
     * Set the ACL (access control/permissions) of a specific folder (and it's children), to this new list of permissions.
     * Any previous permissions by other users will be removed and only the new ACL will be set.
     *
     * @param folderID The folder to set permissions of
     * @param permissions The new list of permissions to set folderID
     * @throws DocumentOperationException.Canceled
     */
    public static void replaceFolderAccessControls(String folderID, List<PrincipalPermissions> permissions) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        // The given list becomes the complete entry set; an empty list leaves the folder with no
        // entries instead of keeping the old ones.
        GenericFolderAccessControlList accessControlList = new GenericFolderAccessControlList();
        accessControlList.entries(permissions);
        implementation.replaceFolderAccessControls(folderID, accessControlList);
    }

    public static void putBlob(String entityId, String name, InputStream stream) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        implementation.putBlob(entityId, name, stream);
    }

    public static InputStream getBlob(String entityId, String name) throws DocumentOperationException.Canceled, ApiException {
        checkInitialized();
        return implementation.getBlob(entityId, name);
    }

    public static List<String> getBlobNames(String entityId) throws ApiException, DocumentOperationException.Canceled {
        checkInitialized();
        return implementation.getBlobNames(entityId);
    }

    /**
     * Callers pass a root cause; only unknown host and refused connection count as network errors,
     * so other IOExceptions such as timeouts return false. Needs no initialization.
     */
    public static boolean isNetworkException(Throwable rootCause) {
        return rootCause instanceof UnknownHostException || rootCause instanceof ConnectException;
    }
}
