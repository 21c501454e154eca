/*
 * Static conversions from Nucleus REST model objects into this client's primitives. Permission
 * lists become AccessRights, and folder items and folder details become FolderNodes, with the view
 * document and color read from metadata. User details become UserInfo entries and document infos
 * become DocumentRecords. FolderManager writes metadata under the same two keys, so reading and
 * writing stay in step. A static block builds the two-way principal type map and, with assertions
 * on, checks that the permission enum has no constants beyond the four mapped ones.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserSetting;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.UserInfo;
import com.nordedex.plugins.cloud.workspace.folders.FolderNode;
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

public class NucleusMappers {
    static final String FOLDER_VIEW_DOCUMENT_ID_KEY = "FOLDER_VIEW_DOCUMENT_ID";
    static final String FOLDER_COLOR_KEY = "folderColor";

    private NucleusMappers() {
    }

    /**
     * Trims each non-null item and joins them with single spaces, skipping nulls. join(" a ",
     * null, "b ") gives "a b", and a single null argument gives an empty string, which toUserInfo
     * uses for missing names.
     */
    public static String join(String... items) {
        final StringJoiner sj = new StringJoiner(" ");
        for (String item : items) {
            if (item != null) {
                sj.add(item.trim());
            }
        }
        return sj.toString();
    }

    /**
     * The {@link Item} contains the {@link Item#getPermissions()} related to the current user
     *
     * @param item a folder or document object containing its own permissions from the perspective of the user
     */
    static AccessRights permissionsOf(Item item) {
        // Each flag is true when its enum constant appears in the list. The list must not be null
        // here, unlike in the PrincipalPermissions overload below.
        final List<Item.PermissionsEnum> permissions = item.getPermissions();
        boolean isRead = permissions.contains(Item.PermissionsEnum.READ);
        boolean isWrite = permissions.contains(Item.PermissionsEnum.WRITE);
        boolean isFull = permissions.contains(Item.PermissionsEnum.FULL);
        boolean isUnknown = permissions.contains(Item.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(isRead, isWrite, isFull, isUnknown);
    }

    /**
     * The {@link FolderDetails} contains the {@link FolderDetails#getPermissions()} related to the current user
     *
     * @param item a folder object containing its own permissions from the perspective of the user
     */
    static AccessRights permissionsOf(FolderDetails item) {
        final List<FolderDetails.PermissionsEnum> permissions = item.getPermissions();
        boolean isRead = permissions.contains(FolderDetails.PermissionsEnum.READ);
        boolean isWrite = permissions.contains(FolderDetails.PermissionsEnum.WRITE);
        boolean isFull = permissions.contains(FolderDetails.PermissionsEnum.FULL);
        boolean isUnknown = permissions.contains(FolderDetails.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(isRead, isWrite, isFull, isUnknown);
    }

    /**
     * The {@link PrincipalPermissions} are stored within a list called {@link AccessControlList}
     *
     * @param principalPermissions user or group permission object
     * @return a mapped set of access rights commonly understood by this client
     */
    static AccessRights permissionsOf(PrincipalPermissions principalPermissions) {
        final List<PrincipalPermissions.PermissionsEnum> permissions = principalPermissions.getPermissions();
        // A missing permission list maps to no rights at all rather than failing.
        if (permissions == null) {
            return new AccessRights(false, false, false, false);
        }
        boolean isRead = permissions.contains(PrincipalPermissions.PermissionsEnum.READ);
        boolean isWrite = permissions.contains(PrincipalPermissions.PermissionsEnum.WRITE);
        boolean isFull = permissions.contains(PrincipalPermissions.PermissionsEnum.FULL);
        boolean isUnknown = permissions.contains(PrincipalPermissions.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(isRead, isWrite, isFull, isUnknown);
    }

    /**
     * @param item an item from the workspace listing, which must be a folder
     */
    static FolderNode toFolderNode(Item item, Instant retrieved) {
        // Non-folder items are rejected with IllegalArgumentException. shared comes from the item
        // itself, whereas the FolderDetails overload takes it from the caller.
        if (item.getType() == Item.TypeEnum.FOLDER) {
            return new FolderNode(
                    item.getParentID(),
                    item.getId(),
                    item.getName(),
                    item.getIsDeleted(),
                    permissionsOf(item),
                    folderViewDocumentIdOf(item.getMetadata()),
                    folderColorOf(item.getMetadata()), item.getShared(),
                    retrieved
            );
        } else {
            throw new IllegalArgumentException("Item does not represent a folder! ItemType=" + item.getType());
        }
    }

    /**
     * @param shared is the shared property of the folder to be applied here
     */
    static FolderNode toFolderNode(FolderDetails item, boolean shared, Instant retrieved) {
        return new FolderNode(
                item.getParentID(),
                item.getFolderID(),
                item.getName(),
                item.getIsDeleted(),
                permissionsOf(item),
                folderViewDocumentIdOf(item.getMetadata()),
                folderColorOf(item.getMetadata()),
                shared,
                retrieved
        );
    }

    @Nullable
    private static UUID folderViewDocumentIdOf(Map<String, String> metadata) {
        // An absent key gives null. A value that is not a valid UUID is logged and also gives
        // null, so a bad stored value does not make the folder mapping throw.
        String value = metadata.get(FOLDER_VIEW_DOCUMENT_ID_KEY);
        if (value != null) {
            try {
                return UUID.fromString(value);
            } catch (IllegalArgumentException e) {
                Logs.warning("Tried to get folder view document id from '" + value + "' but it was invalid");
            }
        }
        return null;
    }

    static FolderColor folderColorOf(Map<String, String> metadata) {
        String value = metadata.get(FOLDER_COLOR_KEY);
        try {
            // The (Color) cast selects the Color constructor, since a bare null would be ambiguous
            // between it and the String one. An absent key, or a value whose parsing throws
            // NumberFormatException, yields a FolderColor holding no color.
            return value == null ? new FolderColor((Color) null) : new FolderColor(value);
        } catch (NumberFormatException nfe) {
            Logs.warning("Tried to get folder color from'" + value + "' but it was invalid");
            return new FolderColor((Color) null);
        }
    }

    /**
     * Maps permission-entry principal types to principal types. FolderManager uses its inverse to
     * go the other way, which is why a BiMap with unique values is used.
     */
    static BiMap<PrincipalPermissions.PrincipalTypeEnum, Principal.PrincipalTypeEnum> PRINCIPAL_TYPE_MAP;

    static {
        // HashBiMap.create rejects duplicate values, so mapping two types to the same value would
        // fail class initialization.
        PRINCIPAL_TYPE_MAP = HashBiMap.create(Map.of(
                PrincipalPermissions.PrincipalTypeEnum.USER, Principal.PrincipalTypeEnum.USER,
                PrincipalPermissions.PrincipalTypeEnum.GROUP, Principal.PrincipalTypeEnum.GROUP,
                PrincipalPermissions.PrincipalTypeEnum.ORGANIZATION, Principal.PrincipalTypeEnum.ORGANIZATION
        ));
        // Removes every constant the permission mappers handle. With assertions enabled, any
        // leftover constant fails the assert and therefore class initialization, so a new server
        // permission is not silently ignored by permissionsOf.
        final EnumSet<PrincipalPermissions.PermissionsEnum> forgottenEnums = EnumSet.allOf(PrincipalPermissions.PermissionsEnum.class);
        forgottenEnums.remove(PrincipalPermissions.PermissionsEnum.READ);
        forgottenEnums.remove(PrincipalPermissions.PermissionsEnum.WRITE);
        forgottenEnums.remove(PrincipalPermissions.PermissionsEnum.FULL);
        forgottenEnums.remove(PrincipalPermissions.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        assert forgottenEnums.isEmpty() : "New permissions have been introduced: " + forgottenEnums;
    }

    static String roleLabel(List<String> roles) {
        // Checks run from the highest role down, so a list holding both regularUser and orgAdmin
        // yields "Admin". An empty list gives an empty label; any other list trips the assert when
        // assertions are on and otherwise gives "Unknown".
        if (roles.contains("nucleusAdmin")) {
            return "Geneious Admin";
        } else if (roles.contains("orgAdmin")) {
            return "Admin";
        } else if (roles.contains("regularUser")) {
            return "User";
        } else if (roles.isEmpty()) {
            return "";
        } else {
            assert false : " Unknown role!" + roles;
            return "Unknown";
        }
    }

    static AccessRights userPermissionsOf(List<UserSetting.PermissionsEnum> permissions) {
        // Same flag mapping as permissionsOf, applied to a user's setting permissions; the list
        // must not be null.
        boolean isRead = permissions.contains(UserSetting.PermissionsEnum.READ);
        boolean isWrite = permissions.contains(UserSetting.PermissionsEnum.WRITE);
        boolean isFull = permissions.contains(UserSetting.PermissionsEnum.FULL);
        boolean isUnknown = permissions.contains(UserSetting.PermissionsEnum.UNKNOWN_DEFAULT_OPEN_API);
        return new AccessRights(isRead, isWrite, isFull, isUnknown);
    }

    static UserInfo.Entry toUserInfo(UserDetails userDetails, UUID currentUserId) {
        // Names go through join to trim them and turn null into an empty string, and the status
        // text is passed through StringUtilities.capitalize for display.
        return new UserInfo.Entry(
                userDetails.getId(),
                join(userDetails.getGivenName()),
                join(userDetails.getFamilyName()),
                userDetails.getEmail(),
                roleLabel(userDetails.getRoles()),
                StringUtilities.capitalize(userDetails.getStatus().toString()),
                userDetails.getStatus() != UserDetails.StatusEnum.DEACTIVATED && !userDetails.getId().equals(currentUserId)); // All users except Deactivated users and yourself are "valid"
    }

    /**
     * Copies the identifying fields of a {@link DocumentInfo} into a record that also keeps the info itself.
     */
    static DocumentRecord toDocumentRecord(DocumentInfo o) {
        return new DocumentRecord(o.getParentID(), o.getDocumentID(), o.getRevision(), o.getAdditionalXmlRevision(), o.isSystemDocument(), o, o.isDeleted());
    }
}
