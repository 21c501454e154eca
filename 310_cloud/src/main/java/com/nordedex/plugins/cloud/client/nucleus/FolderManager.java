/*
 * Performs folder operations against the Nucleus data-management API: lookup, level-by-level
 * creation, delete, move, rename, color, view document, permissions, tree listing and restore.
 * Calls go through the NucleusCloudConnection wrappers, and most updates then re-read the folder
 * with getFolder so callers get a FolderNode built from the server's current state. Several
 * methods are synchronized on the manager, and each create call inside createFolders takes the
 * same lock, so these calls do not overlap. createFolders creates parents before children and
 * passes each new folder id down to the next level's specs.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsResponse;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.IdInListFilter;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.MetadataDetailsResponse;
import com.nordedex.nucleus.rest.model.MetadataUpdates;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsRequest;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.BatchPipeline;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.Principal2;
import com.nordedex.plugins.cloud.workspace.folders.FolderNode;
import com.nordedex.plugins.cloud.workspace.folders.FolderResult;
import com.nordedex.plugins.cloud.workspace.folders.FolderTree;
import com.nordedex.plugins.cloud.workspace.requests.FolderRequest;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class FolderManager {
    private final NucleusClient client;
    private final NucleusCloudConnection connection;

    public FolderManager(NucleusClient client, NucleusCloudConnection connection) {
        super();
        this.client = client;
        this.connection = connection;
    }

    /**
     * Looks up a single folder by its id.
     *
     * @return the folder, or null if no folder with that id was found
     */
    public synchronized FolderNode getFolder(UUID folderId) throws ClientException {
        // Taken before the call, so the node's retrieval time is no later than the data it holds.
        Instant start = Instant.now();
        // Runs an item search under the root folder with an id-in-list filter holding only this
        // id, so at most one item is expected back.
        final List<Item> items = connection.call((CloudClient.CloudCallable<List<Item>>) () -> client.dataManagementApi().searchFolderChildren(
                connection.getRootFolderId(ProgressListener.EMPTY), 0,
                List.of("folder"), List.of(), "",
                false,
                false, false, DeletionStatusType.ALL_ITEMS, 0, 25,
                false, new ItemSearchQuery(new IdInListFilter().idInList(List.of(folderId))))
                                                                                          .getData());
        // An unknown id yields no items, so moveFolder, renameFolder and the other updaters that
        // end with getFolder can also return null.
        if (items.isEmpty()) {
            return null;
        }
        assert items.size() == 1;
        return NucleusMappers.toFolderNode(items.get(0), start);
    }

    /**
     * subfolders holds one list of specs per depth. Each level's creates read
     * spec.parent.folderId, which is filled in when the previous level's results pass through the
     * map step below, so the outer list must run from shallowest to deepest.
     */
    public BatchPipeline<FolderResult> createFolders(ProgressListener progress, List<List<FolderRequest.FolderSpec>> subfolders) throws ClientException {

        // Local helper holding the progress counters used by the mapping step and building one
        // create batch per level.
        class FolderCreator {

            /**
             * Counts only specs still pending, so if one of four specs already has an id, progress
             * reads "Created 2 of 3" after the second new folder.
             */
            int total = 0;
            int created = 0;

            /**
             * @param pendingFolders folders to be created
             * @return BatchPipeline which creates the folders through the NucleusClient
             */
            public BatchPipeline<CreatedFolder> createBatch(List<FolderRequest.FolderSpec> pendingFolders) {
                return BatchPipeline.of(pendingFolders).thenCall(spec -> {
                    // Each create holds the manager's lock, so it cannot run alongside getFolder,
                    // deleteFolder2, getFolderTree or another create.
                    synchronized (FolderManager.this) {
                        Instant start = Instant.now();
                        // The response is wrapped into a CreatedFolder that keeps the spec and
                        // start time, which the mapping step needs.
                        return connection.callForResult(() -> client.dataManagementApi()
                                           .createFolder(new NewFolder()
                                                                 .folderType(NewFolder.FolderTypeEnum.FOLDER)
                                                                 .name(spec.name)
                                                                 .parentID(spec.parent.folderId)).getData())
                                         .map(response -> new CreatedFolder(FolderManager.this, response, spec, start));
                    }
                });
            }
        }

        final FolderCreator counter = new FolderCreator();

        // Builds new per-level lists, so the caller's lists are not filtered in place.
        ArrayList<List<FolderRequest.FolderSpec>> pendingFoldersPerDepth = new ArrayList<>();
        for (List<FolderRequest.FolderSpec> spec : subfolders) {
            pendingFoldersPerDepth.add(spec.stream().filter(p -> p.folderId == null).collect(Collectors.toList()));  // ignore already created
        }

        // calculate totals
        for (List<FolderRequest.FolderSpec> pendingFolders : pendingFoldersPerDepth) {
            counter.total += pendingFolders.size();
        }

        //process levels of hierarchy
        return BatchPipeline.of(pendingFoldersPerDepth)
                            .flatMap(counter::createBatch)    // each level becomes its own batch of create calls
                            .map(response -> {
                                FolderDetails folder = response.details;
                                FolderRequest.FolderSpec pending = response.folderSpec;
                                counter.created++;
                                // shared is taken from the spec because the FolderDetails mapper
                                // receives it as an argument rather than reading it from the
                                // response.
                                final FolderNode folderNode = NucleusMappers.toFolderNode(folder, pending.shared, response.createdAt);
                                pending.folderId = folderNode.id; // requirement of other creates

                                progress.setMessage("Created " + counter.created + " of " + counter.total + " folders");
                                progress.setProgress(counter.created, counter.total);

                                return new FolderResult(folderNode, pending.source);
                            });
    }

    public synchronized void deleteFolder2(ProgressListener progressListener, UUID folderId, boolean permanent) throws ClientException {
        // The server's response to the delete is not read, and nothing is returned.
        connection.call((CloudClient.CloudCallable<Object>) () -> {
            client.dataManagementApi().deleteFolder(folderId, permanent);
            return null;
        });
    }

    public FolderNode moveFolder(ProgressListener progressListener, UUID folderId, UUID newParentId) throws ClientException {
        // The update response is discarded and the folder is re-read instead; that takes the
        // manager's lock and returns null if the folder cannot be found.
        final FolderDetailsResponse response = connection.call((CloudClient.CloudCallable<FolderDetailsResponse>) () -> client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates()
                .newParentID(newParentId)));
        return getFolder(folderId);
    }

    public FolderNode renameFolder(ProgressListener progressListener, UUID folderId, String newName) throws ClientException {
        // Same pattern as moveFolder, with a name change in place of a new parent.
        final FolderDetailsResponse response = connection.call((CloudClient.CloudCallable<FolderDetailsResponse>) () -> client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates()
                .name(newName)));
        return getFolder(folderId);
    }

    public FolderNode setFolderColor(ProgressListener progressListener, UUID folderId, Color color) throws ClientException {
        connection.call((CloudClient.CloudCallable<MetadataDetailsResponse>) () -> {
            final MetadataUpdates metadataUpdates = new MetadataUpdates();
            // A null color removes the folderColor metadata key instead of storing a value;
            // folderColorOf reads an absent key back as a FolderColor with no color.
            if (color == null) {
                metadataUpdates.addRemoveItem(NucleusMappers.FOLDER_COLOR_KEY);
            } else {
                metadataUpdates.putUpdateItem(NucleusMappers.FOLDER_COLOR_KEY, new FolderColor(color).toMetadataString());
            }
            return client.dataManagementApi().updateMetadata(folderId, metadataUpdates);
        });
        return getFolder(folderId);
    }

    /**
     * Replaces the permissions of the folder with the provided permissions.
     *
     * @return folder node with the updated permissions
     */
    public FolderNode setFolderPermissions(UUID folderId, Map<Principal2, AccessRights> newPermissions) throws ClientException {
        final AccessControlList accessControlList = new AccessControlList();
        boolean hasFull = false;
        for (Map.Entry<Principal2, AccessRights> principalAccessRights : newPermissions.entrySet()) {
            final Principal2 principal = principalAccessRights.getKey();
            final AccessRights accessRights = principalAccessRights.getValue();

            // Flags are added in the order FULL, WRITE, READ, so full plus read gives [FULL,
            // READ].
            final ArrayList<PrincipalPermissions.PermissionsEnum> permissions = new ArrayList<>();
            if (accessRights.isFull()) {
                permissions.add(PrincipalPermissions.PermissionsEnum.FULL);
                hasFull = true;
            }
            if (accessRights.isWrite()) {
                permissions.add(PrincipalPermissions.PermissionsEnum.WRITE);
            }
            if (accessRights.isRead()) {
                permissions.add(PrincipalPermissions.PermissionsEnum.READ);
            }
            // The principal's type is translated through the inverse BiMap, from the Principal
            // enum to the PrincipalPermissions enum.
            accessControlList.addEntriesItem(new PrincipalPermissions()
                    .permissions(permissions)
                    .principalID(principal.getId())
                    .principalType(NucleusMappers.PRINCIPAL_TYPE_MAP.inverse().get(principal.getType()))
            );
        }
        // The check runs before any server call. An empty map, or one where a single user has only
        // read and write, throws here and leaves the folder's ACL untouched.
        if (!hasFull)
            throw new InvalidAclException("At least one user or group must have full permissions");
        assert !accessControlList.getEntries().isEmpty() : "ACL should not be empty as there must be a user or group with full permissions";

        // The old ACL is never read, so principals absent from newPermissions are not carried
        // over.
        connection.call((CloudClient.CloudCallable<Object>) () -> {
            client.dataManagementApi().replaceAccessControls(folderId, accessControlList);
            return null;
        });

        return getFolder(folderId);
    }

    /**
     * set FOLDER_VIEW_DOCUMENT_ID in folder metadata
     *
     * @return folder node with updated view document id
     */
    public FolderNode setFolderViewDocument(ProgressListener progressListener, UUID folderId, UUID documentId) throws ClientException {
        connection.call((CloudClient.CloudCallable<Object>) () -> {
            final MetadataUpdates metadataUpdates = new MetadataUpdates();
            // A null documentId removes the view document key. Otherwise the UUID is stored as a
            // string, which folderViewDocumentIdOf parses back.
            if (documentId == null) {
                metadataUpdates.addRemoveItem(NucleusMappers.FOLDER_VIEW_DOCUMENT_ID_KEY);
            } else {
                metadataUpdates.putUpdateItem(NucleusMappers.FOLDER_VIEW_DOCUMENT_ID_KEY, documentId.toString());
            }
            client.dataManagementApi().updateMetadata(folderId, metadataUpdates);
            return null;
        });
        return getFolder(folderId);
    }

    /**
     * Loads the folders below the given folder, grouped by the id of their parent folder.
     */
    public synchronized CallResult<FolderTree> getFolderTree(ProgressListener progress, UUID user, int depth) throws ClientException {
        // One timestamp is shared by every node in the tree.
        Instant start = Instant.now();

        // Lists folder items beneath the given root id with the given depth, as a pipeline
        // consumed one item at a time.
        final BatchPipeline<Item> pipeline = connection.listItems(user, Collections.singletonList("folder"), Collections.emptyList(), depth);
        Map<UUID, LinkedHashSet<FolderNode>> folders = new LinkedHashMap<>();
        // Seeds the root so the tree has an entry for it even when no folders come back.
        folders.put(user, new LinkedHashSet<>());

        while (pipeline.hasNext(progress)) {
            final CallResult<Item> itemCallResult = pipeline.next();
            // The first failed item ends the walk and returns that failure; folders gathered so
            // far are dropped.
            if (itemCallResult.isFailure()) {
                return itemCallResult.asFailure();
            }
            Item item = itemCallResult.getResult();
            assert item.getType() == Item.TypeEnum.FOLDER;

            // make sure this folder has an entry even if it has no children
            folders.computeIfAbsent(item.getId(), k -> new LinkedHashSet<>());

            // find the parent folder & add us as its child
            final UUID parentID = item.getParentID();
            FolderNode folderNode = NucleusMappers.toFolderNode(item, start);
            // computeIfAbsent keeps earlier children: if a child arrives before its parent's own
            // item, the parent's later computeIfAbsent above leaves that set in place. The
            // LinkedHashSet keeps arrival order.
            folders.computeIfAbsent(parentID, k -> new LinkedHashSet<>()).add(folderNode);
        }
        FolderTree result = new FolderTree(folders, start);
        return new CallResult<>(result);
    }

    /**
     * Changes deleted items to non-deleted items
     *
     * @param itemIds the ids of the items to undelete
     * @return stats about the restore
     */
    public RestoreDeletedItemsStatusResponse restoreDeletedItems2(List<UUID> itemIds) {
        // Unlike the other operations, this is neither synchronized nor routed through
        // connection.call. The ids are sent in the request's folderIDs field.
        final RestoreDeletedItemsRequest restoreDeletedItemsRequest = new RestoreDeletedItemsRequest().folderIDs(itemIds);
        return client.dataManagementApi().restoreDeletedItems(restoreDeletedItemsRequest);
    }
}
