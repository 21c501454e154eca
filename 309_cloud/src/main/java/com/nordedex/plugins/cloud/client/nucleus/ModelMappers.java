/*
 * Static converters from REST model objects (items, folder details, principal permissions, user
 * details, document info) into the plugin's own folder, access-rights, user and document types.
 * Folders read two optional metadata entries, a view document id and a colour, and fall back to
 * null or an empty colour with a logged warning when a value is malformed. Permission lists are
 * reduced to four independent flags by the permissionsOf overloads, which the folder converters
 * call. A static check, active only with assertions enabled, fails class loading if the principal
 * permission enum gains a constant these flags do not cover.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.awt.Color;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.annotation.Nullable;

public class ModelMappers {
    /**
     * Keys looked up in a folder's metadata string map by the two parse methods below.
     */
    static final String FOLDER_VIEW_DOCUMENT_ID_KEY = "FOLDER_VIEW_DOCUMENT_ID";
    static final String FOLDER_COLOR_KEY = "folderColor";

    /**
     * A BiMap so callers can translate principal types in either direction; HashBiMap.create
     * rejects the source map if two keys share a value.
     */
    static BiMap<PrincipalPermissions.PrincipalTypeEnum, Principal.PrincipalType> PRINCIPAL_TYPES = HashBiMap.create(
            Map.of(PrincipalPermissions.PrincipalTypeEnum.USER, Principal.PrincipalType.USER,
                    PrincipalPermissions.PrincipalTypeEnum.GROUP, Principal.PrincipalType.GROUP,
                    PrincipalPermissions.PrincipalTypeEnum.ORGANIZATION, Principal.PrincipalType.ORG)
    );

    static {
        // Starts from every enum constant and removes the four that permissionsOf handles. Any
        // leftover means a permission would silently map to no flag, and the assert reports it,
        // but only when the JVM runs with assertions enabled.
        EnumSet<PrincipalPermissions.PermissionsEnum> permissions = EnumSet.allOf(PrincipalPermissions.PermissionsEnum.class);
        permissions.remove(PrincipalPermissions.PermissionsEnum.READ);
        permissions.remove(PrincipalPermissions.PermissionsEnum.WRITE);
        permissions.remove(PrincipalPermissions.PermissionsEnum.FULL);
        permissions.remove(PrincipalPermissions.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        assert permissions.isEmpty() : "New permissions have been introduced: " + permissions;
    }

    private ModelMappers() {}

    /**
     * Trims each non-null field, skips nulls and joins the rest with single spaces, so join(" Ann
     * ", null, "Lee") gives "Ann Lee" and join(null) gives "". An empty or blank field is still
     * added, so join("", "x") gives " x".
     */
    public static String join(String ... fields) {
        StringJoiner joiner = new StringJoiner(" ");
        for (String field : fields) {
            if (field != null) {
                joiner.add(field.trim());
            }
        }
        return joiner.toString();
    }

    /**
     * Each flag is read independently: READ gives read, WRITE gives update, FULL gives delete, so
     * a list holding only FULL yields delete without read. Unlike the PrincipalPermissions
     * overload this one has no null check, so the list must be present.
     */
    static AccessRights permissionsOf(Item item) {
        List<Item.PermissionsEnum> permissions = item.getPermissions();
        boolean canRead = permissions.contains(Item.PermissionsEnum.READ);
        boolean canUpdate = permissions.contains(Item.PermissionsEnum.WRITE);
        boolean canDelete = permissions.contains(Item.PermissionsEnum.FULL);
        boolean unknown = permissions.contains(Item.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(canRead, canUpdate, canDelete, unknown);
    }

    /**
     * Same flag mapping as the Item overload, for the folder-details model's own enum.
     */
    static AccessRights permissionsOf(FolderDetails details) {
        List<FolderDetails.PermissionsEnum> permissions = details.getPermissions();
        boolean canRead = permissions.contains(FolderDetails.PermissionsEnum.READ);
        boolean canUpdate = permissions.contains(FolderDetails.PermissionsEnum.WRITE);
        boolean canDelete = permissions.contains(FolderDetails.PermissionsEnum.FULL);
        boolean unknown = permissions.contains(FolderDetails.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(canRead, canUpdate, canDelete, unknown);
    }

    static AccessRights permissionsOf(PrincipalPermissions permissions) {
        List<PrincipalPermissions.PermissionsEnum> list = permissions.getPermissions();
        // A principal without a permission list gets no rights and no unknown flag.
        if(list == null) {
            return new AccessRights(false, false, false, false);
        }
        boolean canRead = list.contains(PrincipalPermissions.PermissionsEnum.READ);
        boolean canUpdate = list.contains(PrincipalPermissions.PermissionsEnum.WRITE);
        boolean canDelete = list.contains(PrincipalPermissions.PermissionsEnum.FULL);
        boolean unknown = list.contains(PrincipalPermissions.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(canRead, canUpdate, canDelete, unknown);
    }

    /**
     * Only FOLDER items are accepted; any other type throws before anything is built. The shared
     * flag comes from the item itself.
     */
    static FolderDto toFolder(Item item, Instant fetchTime) {
        if (item.getType() != Item.TypeEnum.FOLDER) {
            throw new IllegalArgumentException("Item does not represent a folder! ItemType=" + item.getType());
        }
        return new FolderDto(item.getParentID(), item.getId(), item.getName(), item.getIsDeleted(), permissionsOf(item), parseFolderViewDocumentId(item.getMetadata()), parseFolderColor(item.getMetadata()), item.getShared(), fetchTime);
    }

    /**
     * Folder details carry no shared flag of their own, so the caller supplies it.
     */
    static FolderDto toFolder(FolderDetails details, boolean shared, Instant fetchTime) {
        return new FolderDto(details.getParentID(), details.getFolderID(), details.getName(), details.getIsDeleted(),
                permissionsOf(details), parseFolderViewDocumentId(details.getMetadata()), parseFolderColor(details.getMetadata()), shared, fetchTime);
    }

    /**
     * Returns null when the key is absent and also when the value is not a valid UUID string; the
     * latter is logged. The metadata map itself must not be null.
     */
    private static @Nullable
    UUID parseFolderViewDocumentId(Map<String, String> metadata) {
        String value = metadata.get(FOLDER_VIEW_DOCUMENT_ID_KEY);
        if (value == null) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            Logs.warning("Tried to get folder view document id from '" + value + "' but it was invalid");
            return null;
        }
    }

    /**
     * A missing key and an unparseable colour both produce a FolderColor holding a null Color.
     * Only a NumberFormatException from the string constructor is caught; the final return is
     * reached only after that failure.
     */
    static FolderColor parseFolderColor(Map<String, String> metadata) {
        String value = metadata.get(FOLDER_COLOR_KEY);
        try {
            return value == null ? new FolderColor((Color) null) : new FolderColor(value);
        } catch (NumberFormatException e) {
            Logs.warning("Tried to get folder color from'" + value + "' but it was invalid");
        }

        return new FolderColor((Color) null);
    }

    /**
     * Checks roles in a fixed precedence, so ["regularUser", "orgAdmin"] yields "Admin". An empty
     * list gives "". Any other list fails the assert when assertions are enabled and otherwise
     * yields "Unknown".
     */
    static String toRoleName(List<String> roles) {
        if(roles.contains("nucleusAdmin")) {
            return "Geneious Admin";
        } else if(roles.contains("orgAdmin")) {
            return "Admin";
        } else if (roles.contains("regularUser")) {
            return "User";
        } else if(roles.isEmpty()) {
            return "";
        }
        //noinspection AssertWithSideEffects,ConstantConditions
        assert false : " Unknown role!" + roles;
        return "Unknown";
    }

    /**
     * Names go through join, which trims them and turns null into "". The role list is reduced to
     * a single display name, and the status enum's text is capitalised for display.
     */
    static UserDetails2.ItemCreationResult toUser(UserDetails userDetails, UUID currentUserId) {
        // The last argument is false for deactivated users and for the current user
        return new UserDetails2.ItemCreationResult(userDetails.getId(),
                join(userDetails.getGivenName()),
                join(userDetails.getFamilyName()),
                userDetails.getEmail(),
                toRoleName(userDetails.getRoles()),
                StringUtilities.capitalize(userDetails.getStatus().toString()),
                userDetails.getStatus() != UserDetails.StatusEnum.DEACTIVATED && !userDetails.getId().equals(currentUserId)
        );
    }

    /**
     * Keeps the whole DocumentInfo alongside the fields copied out of it, so later code can still
     * reach the source object.
     */
    static DocumentRecord toDocument(DocumentInfo documentInfo) {
        return new DocumentRecord(documentInfo.getParentID(),
                documentInfo.getDocumentID(), documentInfo.getRevision(),
                documentInfo.getAdditionalXmlRevision(), documentInfo.isSystemDocument(),
                documentInfo, documentInfo.isDeleted());
    }
}
