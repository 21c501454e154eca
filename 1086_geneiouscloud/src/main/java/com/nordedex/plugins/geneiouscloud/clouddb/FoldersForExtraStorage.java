package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.Permission;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Helper for getting {@link com.nordedex.nucleus.rest.model.Item}s representing folders that documents can be
 * put in without being shown to the user.
 *
 * In order to get these folders to be hidden visually in the tree they all start with the same {@link FoldersForExtraStorage#FOLDER_NAME_PREFIX}.
 *
 * One such folder is looked up or created per shared workspace, so a service is passed to
 * {@link #getFolderItem(WritableDatabaseService)} to tell which shared workspace the folder belongs to.
 */
public class FoldersForExtraStorage {

    private String folderName;
    private boolean sharedWithOrg;
    public static final String FOLDER_NAME_PREFIX = "~HideMe~";

    public static FoldersForExtraStorage create(String name, boolean sharedWithOrg) {
        return new FoldersForExtraStorage(name, sharedWithOrg);
    }

    private FoldersForExtraStorage(String name, boolean sharedWithOrg) {
        this.folderName = FOLDER_NAME_PREFIX + name;
        this.sharedWithOrg = sharedWithOrg;
    }

    /**
     * Caches one folder item per workspace id for this instance's lifetime; never invalidated, so
     * a folder deleted remotely stays cached.
     */
    private final Map<String, Item> ROOT_FOLDER_ID_TO_FOLDER_ITEM = new LinkedHashMap<>();

    /**
     *
     * @param service
     *     a service where items can be created in
     * @return
     *     an item for the folder to be used. If the item doesn't already exist then create it for you.
     *     Returns null if the service is not a {@link GeneiousCloudFolderService}.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled
     * @throws ApiException
     *      if the create/modification fails
     */
    public Item getFolderItem(WritableDatabaseService service) throws DocumentOperationException.Canceled, ApiException {
        if(!(service instanceof GeneiousCloudFolderService)) {
            return null;
        }

        // Locks the cache across lookup and create so two callers cannot both create the same
        // hidden folder.
        synchronized(ROOT_FOLDER_ID_TO_FOLDER_ITEM) {
            String sharedWorkspaceId = ((GeneiousCloudFolderService) service).getCloudFolderId();
            Item folderItem = ROOT_FOLDER_ID_TO_FOLDER_ITEM.get(sharedWorkspaceId);
            if(folderItem != null) {
                return folderItem;
            }

            Optional<Item> hiddenFolder = CloudApiUtilities.getAllFoldersInFolder(sharedWorkspaceId, false).stream().filter(
                    f -> f.getMetadata().get("name").equals(folderName)).findAny();
            if(hiddenFolder.isPresent()) {
                folderItem = hiddenFolder.get();
            }
            else {
                //folder doesn't exist yet, so create it
                folderItem = CloudApiUtilities.createFolder(folderName, sharedWorkspaceId, Collections.singletonList(Item.PermissionsEnum.WRITE));
                // Adds an organization group entry with full, read and write to the existing
                // access list, then replaces the whole list.
                if (sharedWithOrg) {
                    try {
                        List<PrincipalPermissions> permissions = CloudApiUtilities.getAccessControlList(folderItem.getId());

                        List<Permission> list = new ArrayList<>();
                        list.add(Permission.FULL);
                        list.add(Permission.READ);
                        list.add(Permission.WRITE);
                        PrincipalPermissions ps = new PrincipalPermissions();
                        ps.setPrincipalType(PrincipalType.GROUP);
                        ps.setPermissions(list);
                        ps.setPrincipalID(OrganizationMetadata.getInstance().getOrgGroupPrincipalID());

                        permissions.add(ps);

                        CloudApiUtilities.replaceFolderAccessControls(folderItem.getId(), permissions);
                    } catch (ApiException e) {
                        //sharing the folder with the organization is best-effort; the folder is still used
                    }
                }
            }

            // Cached even if sharing with the organization failed, so sharing is not retried for
            // this workspace.
            ROOT_FOLDER_ID_TO_FOLDER_ITEM.put(sharedWorkspaceId, folderItem);
            return folderItem;
        }
    }

}
