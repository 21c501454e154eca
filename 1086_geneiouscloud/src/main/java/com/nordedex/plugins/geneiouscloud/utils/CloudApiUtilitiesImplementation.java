/*
 * Sends each Nucleus REST request through the AuthenticatedApiManager's call or run wrappers,
 * building the request models from plain arguments and unwrapping the response containers the
 * server returns. Folder listings collect results page by page, and the download path streams a
 * file into a temporary sibling that is renamed over the target only once the stream ends. Blob
 * reads and writes go to the data API instead of the core API. The only state is the manager
 * passed to the constructor; no result or cache is kept between calls.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.CreateFileRequest;
import com.nordedex.nucleus.rest.model.CreateFileResponse;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FileUpdates;
import com.nordedex.nucleus.rest.model.FolderChildrenContainer;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsContainer;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.GenericFolderAccessControlList;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.GroupPrincipalResponse;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserPrincipalResponse;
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
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the implementation for {@link CloudApiUtilities}
 */
class CloudApiUtilitiesImplementation {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudApiUtilitiesImplementation.class);

    /**
     * Set once in the constructor; every request in this class is made through this one manager.
     */
    private final AuthenticatedApiManager authenticatedApiManager;

    CloudApiUtilitiesImplementation(AuthenticatedApiManager authenticatedApiManager) {
        this.authenticatedApiManager = authenticatedApiManager;
    }

    /**
     * The server's response is passed back unchanged.
     */
    public CreateFileResponse initialiseFileUpload(CreateFileRequest createFileRequest)
            throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi()
                .createFile(createFileRequest));
    }

    /**
     * Only the folder ID comes from the server; the permissions and the name in the returned Item
     * are the caller's own values, not a server read-back.
     */
    public Item createFolder(String name, String parentId, List<Item.PermissionsEnum> permissions)
            throws DocumentOperationException.Canceled, ApiException {

        NewFolder newFolder = new NewFolder();
        newFolder.setName(name);
        newFolder.setParentID(parentId);

        FolderDetails details = createFolder(newFolder);

        Item res = new Item();
        res.id(details.getFolderID());
        res.setPermissions(permissions);
        Map<String, String> metadata = res.getMetadata();
        // Stored under the key "name", the same metadata key that downloadUrlToFile reads for its
        // progress label.
        metadata.put("name", name);
        return res;
    }

    public FolderDetails createFolder(NewFolder newFolder)
            throws DocumentOperationException.Canceled, ApiException {
        // The generic result of call is cast to FolderDetailsContainer before the folder details
        // are taken out with getData.
        return ((FolderDetailsContainer) authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().createNewFolder(newFolder))).getData();
    }

    public void uploadChunk(String fileId, InputStream chunkInputStream, int chunkNumber)
            throws IOException, DocumentOperationException.Canceled, ApiException {
        // Uses run rather than call because the chunk upload returns nothing this method needs;
        // the chunk number goes to the server alongside the stream.
        authenticatedApiManager.run( () -> authenticatedApiManager.getNucleusCoreApi().uploadFileChunk(
                fileId, chunkNumber, chunkInputStream)
        );
    }

    public List<Item> getAllFilesInFolder(String folderId, boolean askUserToLogin) throws ApiException {
        // An empty include list together with FOLDER as the only excluded type keeps every item
        // type except folders.
        return getAllItemsInFolder(folderId, Collections.emptyList(),
                Collections.singletonList(Item.TypeEnum.FOLDER.toString()), false, askUserToLogin);
    }

    /**
     * Pages through a folder's children by using the number of items collected so far as the
     * offset, with a page size of 100. For example, with 230 children the requests use offsets 0,
     * 100, 200 and 230, and the fourth request returns nothing, which ends the loop. A cancel at
     * any point returns an empty list, even if earlier pages had already arrived.
     */
    private List<Item> getAllItemsInFolder(String folderId, List<String> includeTypes, List<String> excludeTypes,
                                           boolean includeChildren, boolean askUserToLogin) throws ApiException {
        List<Item> results = new ArrayList<>();
        // Fetch pages of 100 items until the server returns no more
        while(true) {
            // includeChildren true maps to depth 0 and false to depth 1; the same depth is sent
            // with every page.
            final int depth = includeChildren ? 0 : 1;
            final FolderChildrenContainer response;
            try {
                // askUserToLogin goes to the two-argument form of call, unlike most methods here,
                // which use the single-argument form.
                response = authenticatedApiManager.call(() ->
                        authenticatedApiManager.getNucleusCoreApi().listFolderChildren(
                                folderId, depth, includeTypes, excludeTypes, (long)results.size(), 100L,
                                false, Collections.emptyList()
                        ),
                        askUserToLogin);
            } catch (DocumentOperationException.Canceled canceled) {
                LOGGER.info("User canceled logging in when retrieving files in folder " + folderId);
                return Collections.emptyList();
            }

            List<Item> data = response.getData();
            // A null data list counts the same as an empty page and ends the paging.
            if(data == null || data.size() == 0) {
                return results;
            }

            results.addAll(data);
        }
    }

    public List<Item> getAllFoldersInFolder(String folderId, boolean includeChildren, boolean askUserToLogin) throws ApiException {
        // Here the include list holds only FOLDER and nothing is excluded, the reverse of
        // getAllFilesInFolder.
        return getAllItemsInFolder(folderId, Collections.singletonList(Item.TypeEnum.FOLDER.toString()),
                Collections.emptyList(), includeChildren, askUserToLogin);
    }

    public FileInfo getFileInformation(String fileId) throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().getFileInfo(fileId));
    }

    public FolderInfo getFolderInformation(String folderId) throws DocumentOperationException.Canceled, ApiException {
        return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().getFolderInfo(folderId));
    }

    public void downloadUrlToFile(Item fileItem, File outputFile, boolean showProgress,
                                              ProgressListener progressListener)
            throws IOException, DocumentOperationException.Canceled, ApiException {
        long size;
        // The size metadata is parsed as a decimal long, so a value that is present but not
        // numeric throws NumberFormatException before any request is made.
        if (fileItem.getMetadata().get("size") != null) {
            size = Long.parseLong(fileItem.getMetadata().get("size"));
        } else {
            // Long.MAX_VALUE is the marker for an unknown size; download checks for this exact
            // value and switches the listener to indeterminate progress again.
            size = Long.MAX_VALUE;
            progressListener.setIndeterminateProgress();
        }
        downloadUrlToFile(fileItem.getId(), outputFile, fileItem.getMetadata().get("name"), size, showProgress, progressListener);
    }

    private void downloadUrlToFile(
            String id,
            File outputFile,
            String name,
            long size,
            boolean showProgress,
            ProgressListener progressListener
    ) throws IOException, DocumentOperationException.Canceled, ApiException {
        // try-with-resources closes the content stream after download returns or throws.
        try (final InputStream inputStream = authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi().getFileContent(id)
        ))
        {
            download(name, outputFile, inputStream, size, showProgress, progressListener);
        }
    }

    public void download(
            final String nameForProgress,
            final File outputFile,
            final InputStream inputStream,
            final long expectedSize,
            final boolean showProgress,
            final ProgressListener progressListener) throws IOException
    {
        // The data is written to a sibling file first, for example /tmp/a.fa is downloaded as
        // /tmp/a.fa_downloading, so an existing output file is left untouched if the transfer
        // throws.
        File tempFile = new File(outputFile.getPath() + "_downloading");
        String msg = "Downloading " + nameForProgress;
        InputStream in;
        // When showProgress is false the stream reports to ProgressListener.EMPTY, but the given
        // listener is still checked for cancellation in the loop and still receives
        // setIndeterminateProgress, so it must not be null.
        if(showProgress) {
            progressListener.setMessage(msg);
            progressListener.setTitle(msg);
            in = new ProgressInputStream(progressListener, new BufferedInputStream(inputStream), expectedSize);
        }
        else {
            in = new ProgressInputStream(ProgressListener.EMPTY, new BufferedInputStream(inputStream), expectedSize);
        }

        if(expectedSize == Long.MAX_VALUE) {
            progressListener.setIndeterminateProgress();
        }

        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
        try {
            long total = 0;
            int readBytes;
            // Data is copied in 1 KiB reads; a read of zero bytes does not end the loop, only end
            // of stream (-1) or a cancel does.
            byte[] buffer = new byte[1024];
            // A cancel ends the loop the same way as end of stream, without an exception, so the
            // bytes read up to that point still go through the close and rename steps below.
            while((readBytes = in.read(buffer)) >= 0 && !progressListener.isCanceled()) {
                out.write(buffer, 0, readBytes);
                total += readBytes;
                if(showProgress) {
                    progressListener.setMessage(msg + " (" + StringUtilities.bytesToString(total) + "/" + StringUtilities.bytesToString(expectedSize) + ")");
                }
            }
            // The stream is closed before the rename so that all buffered bytes are on disk, and
            // it is set to null so the finally block does not close it a second time.
            out.close();
            out = null;
            // The old file is removed first because File.renameTo can fail on some platforms when
            // the target exists; a failed delete is only logged, and the rename below then decides
            // the outcome.
            if (outputFile.exists() && !outputFile.delete()) {
                LOGGER.warn("Failed to delete output file : "+outputFile.getPath());
            }
            if(!tempFile.renameTo(outputFile)) {
                throw new IOException("Failed to rename temp file to " + outputFile.getName());
            }
        }
        finally {
            if (out != null) {
                GeneralUtilities.attemptClose(out);
            }
            GeneralUtilities.attemptClose(in);
            // Runs on every path; after a successful rename the temporary file no longer exists,
            // and after a failure this removes the partial data.
            FileUtilities.deleteFileOrDirectory(tempFile, true);
        }
    }

    public void moveFile(String id, String name, String oldParentId, String newParentId)
            throws DocumentOperationException.Canceled, ApiException {

        // Both the old and new parent IDs are sent; the name argument is not placed in the update.
        FileUpdates fileUpdates = new FileUpdates();
        fileUpdates.setNewParentID(newParentId);
        fileUpdates.setOldParentID(oldParentId);

        authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi().moveFile(id, fileUpdates)
        );
    }

    public void removeFile(String fileId) throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().deleteFile(fileId, true));
    }

    public void moveFolder(String folderId, FolderUpdates folderUpdates)
            throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().moveFolder(folderId, folderUpdates));
    }

    public void removeFolder(String folderId) throws DocumentOperationException.Canceled, ApiException {
        authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().deleteFolder(folderId, true));
    }

    public List<PrincipalPermissions> getAccessControlList(String folderId) throws DocumentOperationException.Canceled, ApiException {
        // getData is called inside the lambda, so call returns the unwrapped ACL, and a null ACL
        // is turned into an empty list.
        AccessControlList controlList = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().listFolderAccessControls(folderId).getData());
        if(controlList != null) {
            return controlList.getEntries();
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Makes one request for up to 100 users; results.size() is always 0 when the request is built,
     * so the offset is always 0. A cancel returns an empty list.
     */
    public List<UserPrincipal> getUserList(String organizationID) throws DocumentOperationException.Canceled, ApiException {
        List<UserPrincipal> results = new ArrayList<>();
        UserPrincipalResponse response;
        try {
            response = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi()
                    .listUsersInOrg(
                            organizationID, results.size(), 100, null, null));
        } catch (DocumentOperationException.Canceled canceled) {
            LOGGER.info("User canceled retrieving user list");
            return Collections.emptyList();
        }

        List<UserPrincipal> users = response.getData();
        results.addAll(users);

        return results;
    }

    /**
     * Same single-page pattern as getUserList: one request at offset 0 for up to 100 groups, and
     * an empty list if the user cancels.
     */
    public List<GroupPrincipal> getGroupList(String organizationID) throws DocumentOperationException.Canceled, ApiException {
        List<GroupPrincipal> results = new ArrayList<>();
        GroupPrincipalResponse response;
        try {
            response = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi()
                    .listGroupsInOrg(organizationID, results.size(), 100, null, null));
        } catch (DocumentOperationException.Canceled canceled) {
            LOGGER.info("User canceled retrieving group list");
            return Collections.emptyList();
        }

        List<GroupPrincipal> groups = response.getData();
        results.addAll(groups);

        return results;
    }

    /**
     * Set the ACL (access control/permissions) of a specific folder (and it's children), to this new list of permissions.
     * Any previous permissions by other users will be removed and only the new ACL will be set.
     *
     * @param accessControlList The new list of permissions to set folderID
     * @throws DocumentOperationException.Canceled
     */
    public void replaceFolderAccessControls(String folderID, GenericFolderAccessControlList accessControlList) throws DocumentOperationException.Canceled, ApiException {
        // Uses run because the replace call returns nothing that is needed here.
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusCoreApi().replaceFolderAccessControls(folderID, accessControlList)
        );
    }

    public void putBlob(String entityId, String name, InputStream stream) throws DocumentOperationException.Canceled, ApiException {
        // Goes to the data API rather than the core API, and uses the form of run that takes true
        // as a second argument.
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusDataApi().putEntityData(entityId, name, stream),
                true
        );
    }

    public InputStream getBlob(String entityId, String name) throws DocumentOperationException.Canceled, ApiException {
        // Passes true in the same argument slot that the folder listing fills with askUserToLogin.
        // The caller receives the open stream and must close it.
        return authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi().getEntityData(entityId, name),
                true
        );
    }

    public List<String> getBlobNames(String entityId) throws ApiException, DocumentOperationException.Canceled {
        EntityInfo entityInfo = authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi().getEntityInfo(entityId),
                true
        );
        // Returns the blob names in the order the entity info lists them, so an entity with no
        // blobs gives an empty list.
        return entityInfo.getBlobs().stream()
                .map(BlobInfo::getBlobName)
                .collect(Collectors.toList());
    }

}
