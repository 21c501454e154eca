/*
 * Runs folder operations against the Nucleus data-management API and turns responses into
 * FolderDto and FolderItem objects through ModelMappers. Most updates send the change and then
 * call getFolder, so callers receive the server's state after the change rather than a locally
 * patched copy. Several methods synchronise on the manager, and createFolders takes the same lock
 * around each create call. createFolders creates folders stage by stage and writes each new id
 * back onto its path node.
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
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.ColorValue;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderItem;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;
import com.nordedex.plugins.cloud.workspace.requests.PathLookupRequest;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class NucleusFolderManager {

    /**
     * Client used to build API calls; each call is run through the connection, which wraps it and
     * returns or raises the result.
     */
    private final NucleusClient client;
    private final NucleusCloudConnection connection;

    public NucleusFolderManager(NucleusClient client, NucleusCloudConnection connection) {
        this.client = client;
        this.connection = connection;
    }

    /**
     * Finds one folder by searching the root folder's children, limited to the folder type and
     * filtered by an id list holding only folderId; returns null when the server finds nothing.
     */
    public synchronized FolderDto getFolder(UUID folderId) throws ClientException {
        // The timestamp is taken before the request, so the DTO's fetch time is never later than
        // the data it describes.
        Instant fetchOrUpdateTime = Instant.now();
        List<Item> folders = connection.executeRemote(() -> client.dataManagementApi().searchFolderChildren(
                connection.getRootFolderId(ProgressListener.EMPTY),
                0,
                List.of("folder"),
                List.of(),
                "",
                false,
                false,
                false,
                DeletionStatusType.ALL_ITEMS,
                0,
                25,
                false,
                new ItemSearchQuery(new IdInListFilter().idInList(List.of(folderId)))
        ).getData());
        if(folders.isEmpty()) {
            return null;
        }
        // An id filter with one id should yield at most one match; only the first item is mapped.
        assert folders.size() == 1;
        return ModelMappers.toFolder(folders.get(0), fetchOrUpdateTime);
    }

    /**
     * Each stage is a list of path nodes; a node whose uuid is already set is treated as existing
     * and skipped. Returns a lazy stream that issues create requests only as it is consumed.
     */
    public LazyStream<FolderItem> createFolders(ProgressListener progressListener, List<List<PathLookupRequest.PathNode>> stages) throws ClientException {

        // Pairs the server's reply with the node that asked for it and the time just before the
        // request.
        class CreatedFolder {
            final FolderDetails details;
            final PathLookupRequest.PathNode node;
            final Instant createdAt;

            CreatedFolder(FolderDetails details, PathLookupRequest.PathNode node, Instant createdAt) {
                this.details = details;
                this.node = node;
                this.createdAt = createdAt;
            }
        }

        class FolderCreator {
            /**
             * total is fixed before streaming begins; done grows as created folders are consumed,
             * giving "Created done of total" progress.
             */
            int total = 0;
            int done = 0;

            public LazyStream<CreatedFolder> createBatch(List<PathLookupRequest.PathNode> nodes) {
                return LazyStream.fromIterable(nodes).tryMap(node -> {
                    // Each create call locks the manager, so it cannot overlap the other
                    // synchronised folder operations.
                    synchronized (NucleusFolderManager.this) {
                        Instant fetchOrUpdateTime = Instant.now();
                        // callRemote returns a result holder rather than throwing, and tryMap
                        // carries a failure down the stream.
                        return connection.<FolderDetails>callRemote(() -> client.dataManagementApi().createFolder(new NewFolder()
                        .folderType(NewFolder.FolderTypeEnum.FOLDER)
                        .name(node.name)
                        .parentID(node.parent.uuid)).getData())
                        .map(folder -> new CreatedFolder(folder, node, fetchOrUpdateTime));
                    }
                });
            }
        }

        FolderCreator f = new FolderCreator();

        List<List<PathLookupRequest.PathNode>> partition = new ArrayList<>();
        for(List<PathLookupRequest.PathNode> stage : stages) {
            partition.add(stage.stream().filter(s -> s.uuid == null).collect(Collectors.toList()));
        }
        // For example, stages holding 2 and 3 new nodes set total to 5.
        for(List<PathLookupRequest.PathNode> nodes : partition) {
            f.total += nodes.size();
        }
        return LazyStream.fromIterable(partition).flatMap(f::createBatch).map(created -> {
            FolderDetails folder = created.details;
            PathLookupRequest.PathNode node = created.node;
            f.done++;
            FolderDto m = ModelMappers.toFolder(folder, node.shared, created.createdAt);
            // The new id is written back onto the path node; later nodes read it as
            // node.parent.uuid when their create request is built.
            node.uuid = m.id;
            progressListener.setMessage("Created " + f.done + " of " + f.total + " folders");
            progressListener.setProgress(f.done, f.total);
            // The created folder is returned together with its node's path so callers can match
            // results to requested paths.
            return new FolderItem(m, node.path);
        });
    }

    /**
     * permanent is passed straight to the server's delete call; the listener is not used.
     */
    public synchronized void deleteFolder2(ProgressListener listener, UUID folderId, boolean permanent) throws ClientException {
        connection.executeRemote(() -> {
            client.dataManagementApi().deleteFolder(folderId, permanent);
            return null;
        });
    }


    public FolderDto moveFolder(ProgressListener listener, UUID folderId, UUID newParentId) throws ClientException {
        // The update response is discarded; the folder is re-read afterwards.
        connection.<FolderDetailsResponse>executeRemote(() ->
                client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates().newParentID(newParentId))
        );
        return getFolder(folderId);
    }

    public FolderDto renameFolder(ProgressListener listener, UUID folderId, String name) throws ClientException {
        // response is unused; the returned DTO comes from a fresh getFolder call.
        FolderDetailsResponse response = connection.<FolderDetailsResponse>executeRemote(() ->
                client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates().name(name))
        );
        return getFolder(folderId);
    }

    /**
     * A null colour removes the folderColor metadata item; any other colour replaces it with its
     * encoded value.
     */
    public FolderDto setFolderColor(ProgressListener listener, UUID id, Color color) throws ClientException {
        connection.<MetadataDetailsResponse>executeRemote(() -> {
            MetadataUpdates updates = new MetadataUpdates();
            if(color == null) {
                updates.addRemoveItem("folderColor");
            } else {
                updates.putUpdateItem("folderColor", new ColorValue(color).encode());
            }
            return client.dataManagementApi().updateMetadata(id, updates);
        });
        return getFolder(id);
    }

    /**
     * @param permissions must contain a principal with full access
     */
    public FolderDto setFolderPermissions(ProgressListener listener, UUID id, Map<Principal, AccessRights> permissions) throws ClientException {

        AccessControlList permissionList = new AccessControlList();
        boolean hasFull = false;

        for(var entry : permissions.entrySet()) {
            Principal principal = entry.getKey();
            AccessRights rights = entry.getValue();
            var permissionsEnum = new ArrayList<PrincipalPermissions.PermissionsEnum>();
            if(rights.hasFull()) {
                permissionsEnum.add(PrincipalPermissions.PermissionsEnum.FULL);
                hasFull = true;
            }
            if(rights.hasWrite()) {
                permissionsEnum.add(PrincipalPermissions.PermissionsEnum.WRITE);
            }
            if(rights.hasRead()) {
                permissionsEnum.add(PrincipalPermissions.PermissionsEnum.READ);
            }
            permissionList.addEntriesItem(new PrincipalPermissions()
                    .permissions(permissionsEnum)
                    .principalID(principal.id)
                    .principalType(ModelMappers.PRINCIPAL_TYPES.inverse().get(principal.type)));
        }
        // Checked before any request, so a list without a full-access principal never reaches the
        // server.
        if(!hasFull) {
            throw new InvalidAclException("At least one user or group must have full permissions");
        }
        assert !permissionList.getEntries().isEmpty() : "ACL should not be empty as there must be a user or group with full permissions";
        // The server call has no useful return value, so the lambda returns null.
        connection.<Object>executeRemote(() -> {client.dataManagementApi().replaceAccessControls(id, permissionList);return null;});
        return getFolder(id);
    }

    /**
     * A null id removes the FOLDER_VIEW_DOCUMENT_ID metadata item; otherwise the id is stored as
     * its string form.
     */
    public FolderDto setViewDocument(ProgressListener listener, UUID id, UUID viewDocumentId) throws ClientException {
        connection.<Object>executeRemote(() -> {
            MetadataUpdates updates = new MetadataUpdates();
            if(viewDocumentId == null) {
                updates.addRemoveItem("FOLDER_VIEW_DOCUMENT_ID");
            } else {
                updates.putUpdateItem("FOLDER_VIEW_DOCUMENT_ID", viewDocumentId.toString());
            }
            client.dataManagementApi().updateMetadata(id, updates);
            return null;
        });
        return getFolder(id);
    }


    /**
     * Builds a map from parent id to child folders down to the given depth; on the first error
     * from the stream it returns that error and drops the partial tree.
     */
    public synchronized CallResult<SyncSnapshot> getFolderTree(ProgressListener listener, UUID id, int depth) throws ClientException {
        Instant fetchOrUpdateTime = Instant.now();
        LazyStream<Item> itemLazyStream = connection.listFolderChildren(id, Collections.singletonList("folder"), Collections.emptyList(), depth);

        Map<UUID, Set<FolderDto>> tree = new LinkedHashMap<>();
        // The root is inserted first, so even a folder with no children appears in the snapshot
        // with an empty set.
        tree.put(id, new LinkedHashSet<>());

        while(itemLazyStream.hasNext(listener)) {
            CallResult<Item> next = itemLazyStream.next();
            if(next.hasError())
                return next.errorResult();

            Item item = next.getValue();
            assert item.getType() == Item.TypeEnum.FOLDER;
            // Every folder gets its own entry, empty when it has no children, so leaf folders are
            // keys in the tree too.
            tree.computeIfAbsent(item.getId(), uuid -> new LinkedHashSet<>());
            UUID parentId = item.getParentID();
            FolderDto newFolder = ModelMappers.toFolder(item, fetchOrUpdateTime);
            // A parent not yet seen gets an entry here; linked collections keep the order in which
            // the server listed the folders.
            tree.computeIfAbsent(parentId, uuid -> new LinkedHashSet<>()).add(newFolder);
        }
        return new CallResult<>(new SyncSnapshot(tree, fetchOrUpdateTime));
    }

    /**
     * Sends all ids in one restore request and returns the server's status response unchanged.
     */
    public RestoreDeletedItemsStatusResponse restoreDeletedItems2(List<UUID> itemIds) {
        RestoreDeletedItemsRequest request = new RestoreDeletedItemsRequest().folderIDs(itemIds);
        return client.dataManagementApi().restoreDeletedItems(request);
    }

}
