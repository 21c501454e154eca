/*
 * Static conversions from Nucleus REST model objects into the plugin's own records: folders,
 * users, documents and access rights. The folder builders share the metadata parsers, and every
 * permission path ends in the collection-based toPermissions. Bad metadata values are logged and
 * treated as absent rather than thrown.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.model.AclPermission;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemType;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserStatusTypes;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.DocumentRecord2;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;

import java.awt.Color;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.annotation.Nullable;

public class ItemMapper {

    /**
     * This is the folder metadata key whose value must parse as a UUID; otherwise parseDocumentId
     * yields null.
     */
    static final String FOLDER_VIEW_DOCUMENT_ID_KEY = "FOLDER_VIEW_DOCUMENT_ID";
    static final String FOLDER_COLOR_KEY = "folderColor";

    private ItemMapper() {
        // Not instantiable
    }

    /**
     * Trims each non-null name and joins the results with single spaces, skipping nulls. For
     * example, join("Ann ", null, " Lee") gives "Ann Lee", and join(null) gives "".
     */
    public static String join(String... names) {
        StringJoiner joiner = new StringJoiner(" ");
        for (String name : names) {
            if(name != null) {
                joiner.add(name.trim());
            }
        }
        return joiner.toString();
    }

    /**
     * The Item, FolderDetails and PrincipalPermissions overloads each unwrap their permission list
     * and pass it on, so they share one mapping.
     */
    private static AccessRights toPermissions(Item item) {
        return toPermissions(item.getPermissions());
    }

    private static AccessRights toPermissions(FolderDetails folderDetails) {
        return toPermissions(folderDetails.getPermissions());
    }

    static AccessRights toPermissions(PrincipalPermissions userPermissions) {
        return toPermissions(userPermissions.getPermissions());
    }

    /**
     * A null collection means no rights at all, so all four flags are false. Otherwise each flag
     * is set only if its permission is present in the collection.
     */
    static AccessRights toPermissions(@Nullable Collection<AclPermission> permissions) {
        if(permissions == null) {
            return new AccessRights(false, false, false, false);
        }
        boolean read = permissions.contains(AclPermission.READ);
        boolean write = permissions.contains(AclPermission.WRITE);
        boolean full = permissions.contains(AclPermission.FULL);
        boolean unknown = permissions.contains(AclPermission.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(read, write, full, unknown);
    }

    /**
     * Only FOLDER items are accepted; any other type throws. Unlike the FolderDetails variant, the
     * shared flag is read from the item itself.
     */
    static FolderDTO toFolderRecord(Item item, Instant createdOn) {
        if(item.getType() != ItemType.FOLDER) {
            throw new IllegalArgumentException("Item does not represent a folder! ItemType=" + item.getType());
        }
        return new FolderDTO(
                item.getParentID(),
                item.getId(),
                item.getName(),
                item.getIsDeleted(),
                toPermissions(item),
                parseDocumentId(item.getMetadata()),
                parseFolderColor(item.getMetadata()),
                item.getShared(),
                createdOn
        );
    }

    /**
     * FolderDetails carries no shared flag, so the caller must supply it along with the creation
     * time.
     */
    static FolderDTO toFolderRecord(FolderDetails folderDetails, boolean shared, Instant createdOn) {
        return new FolderDTO(
                folderDetails.getParentID(),
                folderDetails.getFolderID(),
                folderDetails.getName(),
                folderDetails.getIsDeleted(),
                toPermissions(folderDetails),
                parseDocumentId(folderDetails.getMetadata()),
                parseFolderColor(folderDetails.getMetadata()),
                shared,
                createdOn
        );
    }

    @Nullable
    private static UUID parseDocumentId(Map<String, String> metadata) {
        // A missing key yields null with no warning. A value that is not a valid UUID is logged
        // and also yields null.
        String documentId = metadata.get(FOLDER_VIEW_DOCUMENT_ID_KEY);
        if(documentId == null) {
            return null;
        }
        try {
            return UUID.fromString(documentId);
        } catch (IllegalArgumentException e) {
            Logs.warning("Tried to get folder view document id from '" + documentId + "' but it was invalid");
            return null;
        }
    }

    private static FolderColor parseFolderColor(Map<String, String> metadata) {
        String color = metadata.get(FOLDER_COLOR_KEY);
        try {
            // Both a missing key and an unparseable colour produce a FolderColor holding a null
            // Color. A folder therefore always gets a colour object, even when no colour is set.
            return color == null ? new FolderColor((Color)null) : new FolderColor(color);
        } catch (NumberFormatException e) {
            Logs.warning("Tried to get folder color from'" + color + "' but it was invalid");
            return new FolderColor((Color)null);
        }
    }

    /**
     * When the argument's static type is List, this overload is chosen over the Collection one. It
     * has no null check, so the list must not be null.
     */
    static AccessRights toPermissions(List<AclPermission> userPermissions) {
        boolean read = userPermissions.contains(AclPermission.READ);
        boolean write = userPermissions.contains(AclPermission.WRITE);
        boolean full = userPermissions.contains(AclPermission.FULL);
        boolean unknown = userPermissions.contains(AclPermission.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(read, write, full, unknown);
    }

    /**
     * Calling join on a single name trims it and turns a null name into "". The final flag is true
     * only for users who are not DEACTIVATED and are not the current user. The status enum's
     * string form is capitalised for display.
     */
    static UserList.Entry toUserRecord(UserDetails userDetails, UUID currentUserId) {
        return new UserList.Entry(
                userDetails.getId(),
                join(userDetails.getGivenName()),
                join(userDetails.getFamilyName()),
                userDetails.getEmail(),
                userDetails.getRole(),
                StringUtilities.capitalize(userDetails.getStatus().toString()),
                userDetails.getStatus() != UserStatusTypes.DEACTIVATED && !userDetails.getId().equals(currentUserId));
    }
    
    /**
     * The DocumentInfo itself is stored in the record alongside the fields copied out of it.
     */
    static DocumentRecord2 toDocumentRecord(DocumentInfo documentInfo) {
        return new DocumentRecord2(
                documentInfo.getParentID(),
                documentInfo.getDocumentID(),
                documentInfo.getRevision(),
                documentInfo.getAdditionalXmlRevision(),
                documentInfo.isSystemDocument(),
                documentInfo,
                documentInfo.isDeleted()
        );
    }
}
