/*
 * Represents the Deleted Items root folder of a cloud workspace. It takes its workspace and
 * discovery time from the associated workspace root service, and sends document counting and
 * retrieval through that service and its Nucleus folder id. It has no Nucleus folder of its own,
 * so folder ids, permissions and restore throw, and moving is refused. Renaming and actions are
 * also disabled, while browsing and sub-folder changes are allowed.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.Identifier;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CloudDeletedItemsRootService extends CloudWorkspaceService {
    private final CloudWorkspaceService associatedWorkspaceRootService;

    public CloudDeletedItemsRootService(CloudWorkspaceService associatedWorkspaceRootService) {
        // The name comes from the fixed "Deleted Items" identifier; workspace and discovery time
        // are copied from the associated root service.
        super(null, null,
                associatedWorkspaceRootService.getWorkspace(),
                associatedWorkspaceRootService.getDiscoveryTime(),
                new Identifier("Deleted Items"),
                null, null, null,  false);
        this.associatedWorkspaceRootService = associatedWorkspaceRootService;
    }

    @Override
    public boolean isRootWorkspace() {
        return false;
    }

    @Override
    public void setColor(Color newColor) {
        // Only records the colour in the inherited field; nothing is sent to the server here.
        colorSetting = new FolderColor(newColor);
    }

    @Override
    public String getNameForSorting() {
        // The prefix pushes the name late in plain string ordering, e.g. "ZZZZZDeleted Items"
        // sorts after "Projects".
        return "ZZZZZ" + getName();
    }

    @Override
    public boolean canBeRenamed() {
        return false;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean canModifySubFolders() {
        return true;
    }

    @Override
    public String toDebugString() {
        return String.format("CloudDeletedItemsRootService[name=\"%s\", uniqueId=\"%s\"]", getName(), getUniqueID());
    }

    @Override
    public UUID getCloudFolderId() {
        // Every call throws, so code that needs a Nucleus folder id must handle this service
        // separately.
        throw new UnsupportedOperationException("The Deleted Items root service does not have a corresponding Nucleus folder");
    }

    @Override
    public UUID getParentCloudId() {
        throw new UnsupportedOperationException("The Deleted Items root service does not have a corresponding Nucleus parent folder");
    }

    @Override
    public void setPermissions(AccessRights permissions) {
        throw new UnsupportedOperationException("The Deleted Items root service does not have permissions");
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        // Refusing every destination pairs with moveTo throwing and with the fixed reason below.
        return false;
    }

    @Override
    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        throw new IllegalStateException("The root deleted items service shouldn't be movable");
    }

    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService destination) {
        return "Cannot move the root deleted items service";
    }

    @Override
    public AccessRights getPermissions() {
        throw new UnsupportedOperationException("The Deleted Items root service does not have permissions");
    }

    @Override
    public boolean canEditDocuments() {
        return false;
    }

    @Override
    public void restore() {
        throw new UnsupportedOperationException("Cannot perform restore on root deleted items service");
    }

    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        // Returning an empty list means selecting this service enables no actions.
        return Collections.emptyList(); // Currently there are no possible actions for this service.
    }

    @Override
    protected Integer countDocuments(boolean recursive) {
        // Delegates with the same recursive flag, so the count equals the associated workspace
        // root's count.
        return associatedWorkspaceRootService.countDocuments(recursive);
    }

    @Override
    protected void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Retrieval runs as a search scoped to the associated root's folder id, because this
        // service's own getCloudFolderId throws.
        retrieveFromSearch(query, callback, urnsToNotRetrieve, associatedWorkspaceRootService.getCloudFolderId());
    }
}
