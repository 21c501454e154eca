/*
 * Turns folder activity events into typed objects that apply themselves straight to local
 * workspace data rather than by submitting workspace requests. Each JSON constructor reads its
 * required and optional fields through ActivityMessageCodec after the base constructor has read
 * the timestamp. Each execute either calls WorkspaceLocalDataManager or throws
 * RefreshNeededException for the folder; FolderCreated checks findService before creating, and
 * FolderMetadataChanged only reads it. FolderMoved, FolderDeleted and FolderRefreshed also have
 * constructors taking plain values, for building events without JSON. ActivityStreamClient
 * delivers these objects to its folder listeners.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Both constructors are private, so only the classes nested in this file can extend it.
 */
public abstract class FolderActivity implements LocalWorkspaceRequestExecutor, ActivityMessageCodec.Payload {

    public final ZonedDateTime timestamp;

    /**
     * Used by the subclass constructors that take plain values instead of JSON.
     */
    private FolderActivity(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }

    private FolderActivity(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
        this.timestamp = ActivityMessageCodec.readTimestamp(mapper, json);
    }

    public static class FolderCreated extends FolderActivity {

        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final FolderDTO folder;

        /**
         * The DTO is built here in the constructor, so execute only has to hand it to the manager.
         */
        public FolderCreated(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
            this.name = ActivityMessageCodec.requireValue(mapper, json, "name", String.class);
            this.folder = createFolderDto(parentFolderId, folderId, name, timestamp);
        }

        /**
         * The DTO gets every AccessRights flag set to true, a FolderColor built from null, and the
         * event time as an Instant; the remaining arguments are fixed values.
         */
        private static FolderDTO createFolderDto(UUID parentId, UUID id, String name, ZonedDateTime timestamp) {
            return new FolderDTO(parentId, id, name, false, new AccessRights(true, true, true, true),
                    null, new FolderColor((Color) null), false, timestamp.toInstant());
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) {
            // Creates the folder only when no local folder has this id, so a repeated creation
            // event leaves the existing folder unchanged.
            if (localDataManager.findService(folderId).isEmpty()) {
                localDataManager.createFolder(folder,callbackRegistry);
            }
        }

        @Override
        public String toString() {
            return "NewFolder{" +
                    "name='" + name + '\'' +
                    ", parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }

    public static class FolderMoved extends FolderActivity {

        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final UUID previousParentFolderId;

        public FolderMoved(UUID parentFolderId, UUID folderId, ZonedDateTime timestamp, String name,
                           UUID previousParentFolderId) {
            super(timestamp);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.previousParentFolderId = previousParentFolderId;
        }

        /**
         * parentFolderID, folderID and name are required, while the previous parent is optional.
         */
        public FolderMoved(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
            this.name = ActivityMessageCodec.requireValue(mapper, json, "name", String.class);
            final UUID previousParentFolderId = ActivityMessageCodec.optionalValue(mapper, json, "previousParentFolderId", UUID.class);
            // Without a previous parent the folder is treated as having stayed in place:
            // parentFolderID A with no previous parent gives previousParentFolderId A.
            if (previousParentFolderId == null) {
                this.previousParentFolderId = parentFolderId;
            } else {
                this.previousParentFolderId = previousParentFolderId;
            }
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) {
            // Applies the new parent and name through renameFolder; previousParentFolderId is not
            // used here.
            localDataManager.renameFolder(folderId, parentFolderId, name, callbackRegistry);
        }

        @Override
        public String toString() {
            return "MovedFolder{" +
                    "previousParentFolderId=" + previousParentFolderId +
                    ", parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }

    public static class FolderDeleted extends FolderActivity {

        public final @Nullable UUID parentFolderId;
        public final UUID folderId;
        public final boolean permanent;

        /**
         * Built without JSON, so the timestamp is the current time and the parent is unknown,
         * which is why parentFolderId is nullable; the JSON constructor always requires a parent.
         */
        public FolderDeleted(UUID folderId, boolean permanent) {
            super(ZonedDateTime.now());
            this.parentFolderId = null;
            this.folderId = folderId;
            this.permanent = permanent;
        }

        public FolderDeleted(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
            this.permanent = ActivityMessageCodec.requireValue(mapper, json, "permanent", Boolean.class);
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) {
            // A permanent delete goes to removeFolder; any other delete goes to purgeFolder, which
            // also takes the callback registry.
            if (permanent) {
                localDataManager.removeFolder(folderId);
            } else {
                localDataManager.purgeFolder(folderId, callbackRegistry);
            }
        }

        @Override
        public String toString() {
            return "DeletedFolder{" +
                    "parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", permanent=" + permanent +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }

    public static class FolderRefreshed extends FolderActivity {

        public final UUID parentFolderId;
        public final UUID folderId;

        public FolderRefreshed(UUID parentFolderId, UUID folderId, ZonedDateTime timestamp) {
            super(timestamp);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
        }

        public FolderRefreshed(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) throws RefreshNeededException {
            // Passes this single folder id as the first set and an empty second set; a
            // RefreshNeededException from the manager propagates to the caller.
            localDataManager.refreshDeletedFolders(Set.of(folderId), Collections.emptySet(), callbackRegistry);
        }
    }

    public static class FolderPermissionsChanged extends FolderActivity {

        public final UUID folderId;
        public final UUID parentFolderId;

        public FolderPermissionsChanged(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) throws RefreshNeededException {
            // Only a folder directly under the local root triggers a refresh, and changes deeper
            // in the tree do nothing here. With root R, an event whose parentFolderID is R throws
            // for folderId, while one whose parent is P, not R, returns quietly.
            if (localDataManager.getRootId().equals(parentFolderId)) {
                throw new RefreshNeededException(folderId);
            }
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" +
                    ", folderId=" + folderId +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }

    public static class FolderMetadataChanged extends FolderActivity {

        public final UUID parentFolderId;
        public final UUID folderId;
        public final FolderName newName;
        public final FolderColor newColor;

        public FolderMetadataChanged(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
            this.folderId = ActivityMessageCodec.requireValue(mapper, json, "folderID", UUID.class);
            // The name and folderColor are read from the nested "newMetadata" object, not from the
            // top level of the event.
            this.newName = ActivityMessageCodec.optionalValue(mapper, json.get("newMetadata"), "name", FolderName.class);
            this.newColor = ActivityMessageCodec.optionalValue(mapper, json.get("newMetadata"), "folderColor", FolderColor.class);
        }

        @Override
        public void execute(WorkspaceLocalDataManager localDataManager, CallbackRegistry callbackRegistry) throws RefreshNeededException {
            // Only a matching local colour counts as applied; anything else needs a refresh.
            boolean colorUpdateSuccessful = localDataManager.findService(folderId)
                    .map(localFolder -> localFolder.getColor(false))
                    .map(folderColorHexValue -> newColor != null && newColor.getValue().equals(folderColorHexValue))
                    .orElse(false);

            // The refresh is thrown when the folder is not found locally, when the event carries
            // no colour (a name-only change), or when the local colour differs from newColor;
            // newName is never compared.
            if (!colorUpdateSuccessful) {
                throw new RefreshNeededException(folderId);
            }
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" +
                    "parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }
}
