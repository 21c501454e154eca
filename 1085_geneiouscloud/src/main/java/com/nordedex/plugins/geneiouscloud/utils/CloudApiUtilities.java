/*
 * Static facade that routes cloud entity, folder, blob, permission and user calls to one
 * CloudApiUtilitiesImplementation held in a static field. Callers must call initialize once before
 * any method that delegates. Each of those methods first calls checkInitialized, so using them too
 * early throws IllegalStateException instead of a NullPointerException. getBlobs and getBlobNames
 * do not check directly; they go through getEntityInfo, which does. hasEntityFinishedUploading,
 * isNetworkException, getMaybeNucleusVersion and createUrn never touch the shared instance and
 * only read the values they are given.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.nucleus.DocumentAndId;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.util.AuthenticatedApiManager;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.EntityUpdateRequest;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.plugins.geneiouscloud.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class CloudApiUtilities {
    /**
     * Metadata key whose value getMaybeNucleusVersion returns.
     */
    private static final String BLOB_REVISION_KEY = "blobRevision";
    /**
     * Shared by every delegating method; it stays null until initialize runs, and each later
     * initialize call replaces it for all callers at once.
     */
    private static CloudApiUtilitiesImplementation implementation;
    /**
     * Metadata key whose value hasEntityFinishedUploading compares against "InProgress".
     */
    private static final String IMPORT_STATUS_METADATA_KEY = "importStatus";

    /**
     * Private so the class is only used through its static methods.
     */
    private CloudApiUtilities() {
        // block construction
    }

    /**
     * Must run before any delegating call; the API manager and configuration are passed once here,
     * so later calls carry no connection arguments.
     */
    public static void initialize(AuthenticatedApiManager authenticatedApiManager, Configuration config) {
        implementation = new CloudApiUtilitiesImplementation(authenticatedApiManager, config);
    }

    /**
     * Every delegating method calls this first, so using the class before initialize fails with a
     * clear message instead of a NullPointerException on the null field.
     */
    private static void checkInitialized() {
        if(implementation == null) {
            throw new IllegalStateException("CloudApiUtilities needs to be initialized with a call to initialize(AuthenticatedApiManager) before being used.");
        }
    }

    public static FolderDetails createFolder(NewFolder newFolderRequestModel) throws ApiException {
        checkInitialized();
        return implementation.createFolder(newFolderRequestModel);
    }

    public static List<Item> getAllEntitiesInFolder(String folderId, boolean includeSubtrees) throws ApiException {
        checkInitialized();
        return implementation.getAllEntitiesInFolder(folderId, includeSubtrees);
    }

    @Nullable
    public static Item getItemForId(String entityId, String parentFolderId) throws ApiException {
        checkInitialized();
        return implementation.getItemForId(entityId, parentFolderId);
    }

    /**
     * This call differs from getAllFoldersInFolder only in which list holds the folder type name:
     * here it is the second list, there the first. The trailing flag is false in both.
     */
    public static List<Item> getAllDocumentsInFolder(String folderId) throws ApiException {
        checkInitialized();
        return implementation.getAllItemsInFolder(folderId, Collections.<String>emptyList(), Collections.<String>singletonList(Item.TypeEnum.FOLDER.toString()), false);
    }

    /**
     * Same arguments as getAllFoldersInFolder except the trailing flag, which is true only here.
     */
    public static List<Item> getAllFoldersInFolderAndSubtree(String folderId) throws ApiException {
        checkInitialized();
        return implementation.getAllItemsInFolder(folderId, Collections.<String>singletonList(Item.TypeEnum.FOLDER.toString()), Collections.<String>emptyList(), true);
    }

    public static List<Item> getAllFoldersInFolder(String folderId) throws ApiException {
        checkInitialized();
        return implementation.getAllItemsInFolder(folderId, Collections.<String>singletonList(Item.TypeEnum.FOLDER.toString()), Collections.<String>emptyList(), false);
    }


    /**
     *
     * @param entityId id of the entity to download
     * @param downloadRegardlessOfSize download the entity whatever its size
     * @param progressListener a progress listener if this is causing a download
     * @return a representation of the entity, or null
     */
    @Nullable
    public static AnnotatedPluginDocument getDocument(String entityId, boolean downloadRegardlessOfSize, ProgressListener progressListener) throws ApiException, DocumentOperationException {
        checkInitialized();
        return implementation.getDocument(entityId, downloadRegardlessOfSize, progressListener);
    }

    /**
     * This function isn't really to do with the API.
     */
    public static void stripReferences(AnnotatedPluginDocument document) {
        // Even though no API call is involved, this still needs initialize, because the work goes
        // through the shared instance.
        checkInitialized();
        implementation.stripReferences(document);
    }

    /**
     *
     * @param documentId the id to save the document as. If null, save with new id
     * @param folderId the id of the folder being added to. If null, create in the top level
     * @param document the document to save
     * @return the added document together with its id
     */
    public static DocumentAndId addDocument(@Nullable String documentId, @Nullable String folderId, AnnotatedPluginDocument document) throws DocumentOperationException, ApiException, IOException {
        // Null documentId and folderId are passed on unchanged; the meaning given to null in the
        // javadoc above is left to the implementation.
        checkInitialized();
        return implementation.addDocument(documentId, folderId, document);
    }

    /**
     * Saves a plugin document to the given entity.
     */
    public static AnnotatedPluginDocument saveDocument(EntityInfo entityInfo, AnnotatedPluginDocument document) throws DocumentOperationException, ApiException, IOException {
        checkInitialized();
        return implementation.saveDocument(entityInfo, document);
    }

    public static FolderInfo getFolderInformation(String folderId) throws ApiException {
        checkInitialized();
        return implementation.getFolderInformation(folderId);
    }

    public static File downloadItemDataToFile(Item item, boolean showProgress, ProgressListener progressListener) throws IOException, ApiException {
        checkInitialized();
        return CloudApiUtilities.implementation.downloadItemDataToFile(item, showProgress, progressListener);
    }

    public static void moveFile(String id, String oldParentId, String newParentId) throws ApiException {
        checkInitialized();
        implementation.moveFile(id, oldParentId, newParentId);
    }

    public static boolean removeFile(String id) throws ApiException{
        checkInitialized();
        return implementation.removeFile(id);
    }

    public static void moveFolder(String id, String oldParentId, String newParentId, @Nullable String newName) throws ApiException {
        checkInitialized();
        implementation.moveFolder(id, oldParentId, newParentId, newName);
    }

    public static void removeFolder(String id) throws ApiException{

        checkInitialized();
        implementation.removeFolder(id);
    }

    public static List<PrincipalPermissions> getAccessControlList(String folderId) throws ApiException {
        checkInitialized();
        return implementation.getAccessControlList(folderId);
    }

    public static List<UserPrincipal> getUserList(String orgID) throws ApiException {
        checkInitialized();
        return implementation.getUserList(orgID);
    }

    public static List<GroupPrincipal> getGroupList(String orgID) throws ApiException {
        checkInitialized();
        return implementation.getGroupList(orgID);
    }

    public static void replaceFolderAccessControls(String id, List<PrincipalPermissions> getAccessList) throws ApiException {
        checkInitialized();
        implementation.replaceFolderAccessControls(id, getAccessList);
    }

    public static EntityInfo getEntityInfo(String entityId) throws ApiException {
        checkInitialized();
        return implementation.getEntityInfo(entityId);
    }

    public static void updateEntityInfo(String entityId, EntityUpdateRequest entityUpdateRequest) throws ApiException {
        checkInitialized();
        implementation.updateEntityInfo(entityId, entityUpdateRequest);
    }

    public static void putBlob(String entityId, String blobName, InputStream inputStream) throws ApiException {
        checkInitialized();
        implementation.putBlob(entityId, blobName, inputStream);
    }

    public static InputStream getBlob(String entityId, String blobName) throws ApiException {
        checkInitialized();
        return implementation.getBlob(entityId, blobName);
    }

    public static void deleteBlobs(String entityId, List<String> blobNamesToDelete) throws ApiException {
        checkInitialized();
        // All names are passed in one call to the singular-named deleteBlob, not one call per
        // name.
        implementation.deleteBlob(entityId, blobNamesToDelete);
    }

    public static List<BlobInfo> getBlobs(String entityId) throws ApiException {
        // No checkInitialized here, because getEntityInfo already performs it. The blob list comes
        // from the entity info fetched on each call.
        EntityInfo entityInfo = getEntityInfo(entityId);
        return entityInfo.getBlobs();
    }

    /**
     * Looks up the parents of the given entities.
     * @return a map from entity ID to parent entity ID.
     */
    public static Map<String, String> getEntitiesParents(List<String> entityIds) throws ApiException, CantAccessParentsException {
        // The lookup is delegated unchanged, and any CantAccessParentsException from the
        // implementation reaches the caller as is.
        checkInitialized();
        return implementation.getEntitiesParents(entityIds);
    }


    public static List<String> getBlobNames(String entityId) throws ApiException {
        List<BlobInfo> blobInfoList = getBlobs(entityId);
        // Fetches the entity info again through getBlobs, then maps each BlobInfo to its name,
        // keeping the list's order.
        return blobInfoList.stream().map(BlobInfo::getBlobName).collect(Collectors.toList());
    }

    public static boolean hasEntityFinishedUploading(EntityInfo info) {
        // The value is cast to String, so a value of another type under this key throws
        // ClassCastException.
        String metadataValue = (String) info.getMetadata().get(IMPORT_STATUS_METADATA_KEY);
        // Only the exact, case-sensitive value "InProgress" counts as unfinished. A missing key
        // gives null, so "InProgress" yields false while null, "Complete" or "inprogress" all
        // yield true.
        if("InProgress".equals(metadataValue)) {
            return false;
        }

        return true;
    }

    public static CurrentUserInfo getCurrentUserInfo() throws ApiException {
        checkInitialized();
        return implementation.getCurrentUserInfo();
    }

    public static boolean isNetworkException(Throwable rootCause) {
        // Only the given throwable's own type is tested, not its cause chain, so callers must pass
        // the root cause. Subclasses of either exception also match through instanceof.
        if(rootCause instanceof UnknownHostException || rootCause instanceof ConnectException) {
            return true;
        }
        return false;
    }

    /**
     * Reads the blobRevision from a document's metadata.
     * @return null if the blobRevision is not in the metadata.
     */
    public static String getMaybeNucleusVersion(Map<String, String> metadata) {
        // Map.get returns null when the key is absent; metadata itself must be non-null.
        return metadata.get(BLOB_REVISION_KEY);
    }

    /**
     *
     * Makes a Nucleus compatible URN to save documents under
     */
    public static URN createUrn() {
        // A random UUID string gives a new object id on every call, so two calls never return the
        // same URN except on a UUID collision.
        String objectId = UUID.randomUUID().toString();
        return NucleusGeneiousDataModelConnector.getCloudUrn(objectId);
    }
}
