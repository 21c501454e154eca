/*
 * Runs folder operations against the data-management API of a NucleusClient, passing each request
 * through the NucleusCloudConnection. Reads map server Items into FolderDTOs with ItemMapper,
 * stamped with an instant taken before the request. Most mutations return fresh state by calling
 * getFolder again after the change. createFolders streams creation batch by batch and writes each
 * new id back into its request node, which is where child nodes read their parent's id. Several
 * methods synchronize on the service instance, and folder creation takes the same lock while it
 * submits each request.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.AclPermission;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsResponse;
import com.nordedex.nucleus.rest.model.FolderType;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.IdInList;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.ItemType;
import com.nordedex.nucleus.rest.model.MetadataUpdates;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsRequest;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderRename;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;
import com.nordedex.plugins.cloud.workspace.requests.FolderTreeRequest;

import jakarta.ws.rs.ProcessingException;

import java.awt.Color;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class NucleusFolderService {

    private final NucleusCloudConnection connection;
    private final NucleusClient client;

    public NucleusFolderService(NucleusClient client, NucleusCloudConnection connection) {
        this.client = client;
        this.connection = connection;
    }

    /**
     * Searches under the root folder with a query that matches only this id, across all deletion
     * statuses. Returns null if nothing matches. Callers that call this after a change (move,
     * rename, ACL, view document) can therefore also get null.
     */
    public synchronized FolderDTO getFolder(UUID id) throws ClientException {
        Instant now = Instant.now();
        List<Item> items = connection.execute(
                () -> client.dataManagementApi()
                            .searchFolderChildren(
                                    connection.getRootFolderId(ProgressListener.EMPTY),
                                    0,
                                    List.of("folder"),
                                    List.of(),
                                    0,
                                    25,
                                    false,
                                    "",
                                    false,
                                    false,
                                    false,
                                    DeletionStatusType.ALL_ITEMS,
                                    new ItemSearchQuery(new IdInList().idInList(Set.of(id)))
                            )
                            .getData()
        );
        if(items.isEmpty()) {
            return null;
        }
        // Checked only when assertions are enabled; otherwise the first item is used.
        assert items.size() == 1;
        Item item = items.get(0);
        return ItemMapper.toFolderRecord(item, now);
    }

    /**
     * Takes batches of nodes, skips nodes that already have an id, and returns a lazy stream of
     * renames, one for each folder created. The progress total is fixed before streaming starts,
     * and the count advances as each result is mapped.
     */
    public ItemStream<FolderRename> createFolders(
            ProgressListener progressListener,
            List<List<FolderTreeRequest.FolderNode>> nodes
    ) throws ClientException {
        // A local class is used because the lambdas below must update these counters, and lambdas
        // cannot reassign local variables.
        final class FolderBatcher {
            int total = 0;
            int created = 0;
            public ItemStream<CreatedFolder> createBatch(List<FolderTreeRequest.FolderNode> nodes) {
                return ItemStream.fromIterable(nodes)
                                 .transform((ItemStream.ThrowingFunction<FolderTreeRequest.FolderNode, CloudResult<CreatedFolder>>) (node) -> {
                                     // Holds the service lock while the async create is submitted,
                                     // so submissions do not interleave with the synchronized
                                     // methods of this class.
                                     synchronized (NucleusFolderService.this) {
                                         // Taken before the request and later recorded as the
                                         // folder's creation snapshot time.
                                         Instant now = Instant.now();
                                         return connection.executeAsync(() -> {
                                                              FolderDetails folderDetails = NucleusFolderService.this.client.dataManagementApi()
                                                                                                                            .createFolder(
                                                                                                                                    new NewFolder()
                                                                                                                                            .folderType(FolderType.FOLDER)
                                                                                                                                            .name(node.name)
                                                                                                                                            .parentID(node.parent.id)
                                                                                                                            )
                                                                                                                            .getData();
                                                              return folderDetails;
                                                          })
                                                          .map((folderDetails -> new CreatedFolder(NucleusFolderService.this,
                                                                                                                        folderDetails, node, now)));
                                     }
                                 });
            }
        }
        FolderBatcher folderBatcher = new FolderBatcher();
        ArrayList<List<FolderTreeRequest.FolderNode>> nodesToCreate = new ArrayList<>();
        // Nodes with an id already exist and are dropped; a batch left empty produces no items.
        for(List<FolderTreeRequest.FolderNode> batch : nodes) {
            nodesToCreate.add(batch.stream()
                                   .filter(pf -> pf.id == null)
                                   .collect(Collectors.toList()));
        }
        // Example: batches [[a (no id), b (has id)], [c (no id)]] give a total of 2.
        for(List<FolderTreeRequest.FolderNode> batch : nodesToCreate) {
            folderBatcher.total += batch.size();
        }
        return ItemStream.fromIterable(nodesToCreate)
                         .flatMap(folderBatcher::createBatch)
                         .map((createdFolder -> {
                             FolderDetails folderDetails = createdFolder.folder;
                             FolderTreeRequest.FolderNode node = createdFolder.node;
                             // With that total, the first result shows "Created 1 of 2 folders".
                             folderBatcher.created++;
                             FolderDTO folderRecord = ItemMapper.toFolderRecord(folderDetails, node.metadata, createdFolder.createdAt);
                             // Writing the id into the node is what lets child nodes in later
                             // batches use it as node.parent.id.
                             node.id = folderRecord.id;
                             progressListener.setMessage("Created " + folderBatcher.created + " of " + folderBatcher.total + " folders");
                             progressListener.setProgress(folderBatcher.created, folderBatcher.total);
                             // Pairs the server-side record with the node's original value so
                             // callers can match what they asked for to what was created.
                             FolderRename folderRename = new FolderRename(folderRecord, node.original);
                             return folderRename;
                         }));
    }

    /**
     * A null client is reported as a cancellation. If a socket timeout occurs while the connection
     * is logged in, a notice is shown on the UI thread and the call also ends as a cancellation.
     * Any other ProcessingException is rethrown.
     */
    public synchronized void deleteFolder2(ProgressListener progressListener, UUID folderId, boolean recursive) throws ClientException {
        connection.execute(() -> {
            try {
                if (this.client == null) {
                    throw new RequestCancelledException();
                } else {
                    this.client.dataManagementApi().deleteFolder(folderId, recursive);
                    return null;
                }
            } catch (ProcessingException e) {
                if (this.connection.getLoginState() == ConnectionLoginState.LOGGED_IN && e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                    ThreadUtilities.invokeLater(() -> {
                        Dialogs.showMessageDialog("<html><b>This folder is taking a long time to delete.</b><br/><br/>This might be because it contains many documents and subfolders. The deletion will continue in the background and the folder will disappear once complete.</html>", "Folder deletion timeout");
                    });
                    throw new RequestCancelledException();
                } else {
                    throw e;
                }
            }
        });
    }

    /**
     * Re-reads the folder after the move so the returned DTO has the new parent.
     */
    public FolderDTO moveFolder(ProgressListener progressListener, UUID folderId, UUID targetFolderId) throws ClientException {
        connection.execute(() -> client.dataManagementApi()
                .updateFolderInfo(folderId, new FolderUpdates().newParentID(targetFolderId)));
        return getFolder(folderId);
    }

    /**
     * The returned DTO comes from a fresh getFolder rather than from the update response.
     */
    public FolderDTO renameFolder(ProgressListener progressListener, UUID folderId, String name) throws ClientException {
        FolderDetailsResponse response = connection.execute(() -> client.dataManagementApi()
                .updateFolderInfo(folderId, new FolderUpdates().name(name)));
        return getFolder(folderId);
    }

    /**
     * A null color removes the "folderColor" metadata key; any other color is stored in its
     * FolderColor encoding. Returns nothing, so callers must re-read the folder to see the change.
     */
    public void setFolderColor(ProgressListener progressListener, UUID folderId, Color color) throws ClientException {
        connection.execute(() -> {
            MetadataUpdates metadataUpdates = new MetadataUpdates();
            if(color == null) {
                metadataUpdates.addRemoveItem("folderColor");
            } else {
                metadataUpdates.putUpdateItem("folderColor", new FolderColor(color).encode());
            }
            return client.dataManagementApi().updateMetadata(folderId, metadataUpdates);
        });
    }

    /**
     * Replaces the folder's whole ACL with one entry per principal. Each entry's permission set
     * comes from that principal's full, write and read flags, so a principal with no rights gets
     * an empty set. Example: alice full and bob read gives fullAccessCount 1, so the ACL is sent.
     * An empty map or a map with no full-access principal throws InvalidAclException before any
     * request is made.
     */
    public FolderDTO replaceFolderAccessControls(UUID folderId, Map<ExtendedPrincipal, AccessRights> principalAccessRights) throws ClientException {
        AccessControlList acl = new AccessControlList();
        int fullAccessCount = 0;
        for (Map.Entry<ExtendedPrincipal, AccessRights> entry : principalAccessRights.entrySet()) {
            ExtendedPrincipal principal = entry.getKey();
            AccessRights rights = entry.getValue();
            List<AclPermission> permissions = new ArrayList<>();
            if (rights.hasFullAccess()) {
                permissions.add(AclPermission.FULL);
                fullAccessCount++;
            }
            if (rights.hasWriteAccess()) {
                permissions.add(AclPermission.WRITE);
            }
            if (rights.hasReadAccess()) {
                permissions.add(AclPermission.READ);
            }
            acl.addEntriesItem(new PrincipalPermissions()
                    .permissions(new HashSet<>(permissions))
                    .principalID(principal.getId())
                    .principalType(principal.getType())
            );
        }
        if (fullAccessCount == 0) {
            throw new InvalidAclException("At least one user or group must have full permissions");
        }
        assert !acl.getEntries().isEmpty() : "ACL should not be empty as there must be a user or group with full permissions";

        connection.execute(() -> {
            client.dataManagementApi().replaceAccessControls(folderId, acl);
            return null;
        });

        return getFolder(folderId);
    }

    /**
     * Null clears FOLDER_VIEW_DOCUMENT_ID; otherwise the document id is stored as its string form.
     */
    public FolderDTO setFolderViewDocument(ProgressListener progressListener, UUID folderId, UUID documentIdInsideSubfolder) throws ClientException {
        connection.execute(() -> {
            MetadataUpdates metadataUpdates = new MetadataUpdates();
            if(documentIdInsideSubfolder == null) {
                metadataUpdates.addRemoveItem("FOLDER_VIEW_DOCUMENT_ID");
            } else {
                metadataUpdates.putUpdateItem("FOLDER_VIEW_DOCUMENT_ID", documentIdInsideSubfolder.toString());
            }
            client.dataManagementApi().updateMetadata(folderId, metadataUpdates);
            return null;
        });
        return getFolder(folderId);
    }

    /**
     * Builds a map from parent id to the ordered set of its child folders, down to maxDepth,
     * across all deletion statuses. The root always has an entry, and every folder seen gets an
     * entry, so leaf folders map to empty sets. The first error from the stream is returned in
     * place of a tree.
     */
    public synchronized CloudResult<FolderTreeSnapshot> getFolderTree(ProgressListener progressListener, UUID rootId, int maxDepth) throws ClientException {
        Instant now = Instant.now();
        ItemStream<Item> itemStream = connection.listFolderChildren(rootId,
                Collections.singletonList("folder"),
                Collections.emptyList(),
                maxDepth, DeletionStatusType.ALL_ITEMS);
        Map<UUID, Set<FolderDTO>> folderTree = new LinkedHashMap<>();
        folderTree.put(rootId, new LinkedHashSet<>());
        while(itemStream.hasNext(progressListener)) {
            CloudResult<Item> itemResult = itemStream.next();
            if (itemResult.isError()) {
                return itemResult.asError();
            }
            Item item = itemResult.getValue();
            assert item.getType() == ItemType.FOLDER;
            // Creates the folder's own entry even when it has no children.
            folderTree.computeIfAbsent(item.getId(), key -> new LinkedHashSet<>());
            UUID parentId = item.getParentID();
            FolderDTO childFolder = ItemMapper.toFolderRecord(item, now);
            // computeIfAbsent also covers a parent that has not been seen yet, or that never
            // appears in the stream.
            folderTree.computeIfAbsent(parentId, key -> new LinkedHashSet<>())
                    .add(childFolder);
        }
        return new CloudResult<>(new FolderTreeSnapshot(folderTree, now));
    }

    /**
     * Sends the ids as folder ids and calls the client directly, not through connection.execute.
     */
    public RestoreDeletedItemsStatusResponse restoreDeletedItems3(Set<UUID> itemIds){
        RestoreDeletedItemsRequest restoreDeletedItemsRequest = new RestoreDeletedItemsRequest().folderIDs(itemIds);
        RestoreDeletedItemsStatusResponse restoreDeletedItemsStatusResponseResponse =
                client.dataManagementApi().restoreDeletedItems(restoreDeletedItemsRequest);
        return restoreDeletedItemsStatusResponseResponse;
    }
}
