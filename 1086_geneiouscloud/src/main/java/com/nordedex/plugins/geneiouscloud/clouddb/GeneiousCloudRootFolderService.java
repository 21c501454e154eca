/*
 * Acts as the root folder of the shared workspace, built from the current user's info. Its
 * document count is the sum of its child folders' counts. Hidden folders live under two
 * extra-storage roots: a global one and one named after the user's id. Listing hidden-folder names
 * queries both roots. Hidden-folder services are created on first request and then cached by name
 * in a map that is locked during each lookup.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneiousCloudRootFolderService extends GeneiousCloudFolderService {


    /**
     * The folder item, display name and id all come from the user's shared workspace folder. The
     * per-user hidden storage is named with the user's id, so each user has a separate root.
     */
    public GeneiousCloudRootFolderService(CurrentUserInfo currentUserInfo) {
        super(CloudFileUtilities.folderInfoToItem(currentUserInfo.getSharedWorkspaceFolder()),
                "Shared workspace", currentUserInfo.getSharedWorkspaceFolder().getId());
        this.userHiddenFolderRoot = FoldersForExtraStorage.create("userHiddenFoldersFor"+currentUserInfo.getUser().getId(), false);
        this.isShared = true;
    }

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        super.initialize(geneiousServiceListener);
        // Registers with the update manager only after the parent class has been initialised, so
        // that this folder's subfolders are refreshed.
        CloudDatabaseUpdateManager.getInstance().addFolderToUpdateSubfoldersFor(this);
    }

    @Override
    public boolean canModifySubFolders() {
        return true;
    }

    /**
     * Returns true for read-only even though canModifySubFolders also returns true.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    protected Icons _getIcons() {
        return new OverlayIcons(StandardIcons.folder.getIcons(), new Icons[]{StandardIcons.shareOverlay.getIcons()});
    }

    /**
     * Counts only what the child folders report; for example, children with 3 and 5 documents give
     * 8.
     */
    @Override
    public int getDocumentCount(boolean includeHidden) {
        int res = 0;
        for (GeneiousCloudFolderService childService : getChildServicesAsCloudFolders()) {
            res += childService.getDocumentCount(includeHidden);
        }
        return res;
    }

    @Override
    public String getDescription() {
        return "Files and folders shared within your organization or subgroups.";
    }


    /**
     * The global root is created with true and the per-user root, set in the constructor, with
     * false.
     */
    private FoldersForExtraStorage globalHiddenFolderRoot = FoldersForExtraStorage.create("globalHiddenFolders", true);
    private FoldersForExtraStorage userHiddenFolderRoot;
    /**
     * Keyed by folder name only and guarded by locking on the map itself. Insertion order is kept.
     */
    private final Map<String, GeneiousCloudFolderService> hiddenFolderMap = new LinkedHashMap<>();

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            List<String> names = new ArrayList<>();
            // Queries the global root first and then the per-user root, so global names come
            // first. Duplicate names across the two roots are both kept.
            for(FoldersForExtraStorage folderStorage : new FoldersForExtraStorage[] {globalHiddenFolderRoot, userHiddenFolderRoot}) {
                String folderId = folderStorage.getFolderItem(this).getId();
                // Each name is read from the "name" metadata of a folder item in that storage.
                CloudApiUtilities.getAllFoldersInFolder(folderId, false).stream().map(item -> (String)item.getMetadata().get("name")).forEach(names::add);
            }
            return names.toArray(new String[names.size()]);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new DatabaseServiceException(canceled, "Cancelled", false);
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed to retrieve hidden folder names: " + e.getMessage(), false);
        }

    }

    @Override
    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        // The flag chooses which storage root to use, but the cache below is keyed by name alone.
        // The first request for a name therefore decides which root backs it for later calls.
        FoldersForExtraStorage storage = isPerUserFolder ? userHiddenFolderRoot : globalHiddenFolderRoot;
        synchronized (hiddenFolderMap) {
            try {
                GeneiousCloudFolderService folder = hiddenFolderMap.get(folderName);
                if (folder == null) {
                    Item storageFolder = storage.getFolderItem(this);
                    // When the storage has no folder item, a service is built from the name alone;
                    // otherwise the storage folder item is wrapped together with this root's
                    // unique id.
                    if (storageFolder == null) {
                        folder = new GeneiousCloudFolderService(folderName);
                    } else {
                        folder = new GeneiousCloudFolderService(storageFolder, null, getRootUniqueId());
                    }
                    // Caching here means later calls for the same name return the same service
                    // object.
                    hiddenFolderMap.put(folderName, folder);
                }
                return folder;
            } catch (DocumentOperationException.Canceled canceled) {
                throw new DatabaseServiceException(canceled, "Cancelled", false);
            } catch (ApiException e) {
                throw new DatabaseServiceException(e, "Failed to retrieve hidden folder " + folderName + ": " + e.getMessage(), false);
            }
        }
    }
}
