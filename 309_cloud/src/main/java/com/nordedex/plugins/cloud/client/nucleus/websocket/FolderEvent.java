/*
 * Decodes folder push notifications into typed events and applies them to the local workspace
 * store through applyToState. Each JSON constructor reads dateTime plus its own keys with
 * requireValue, which throws MissingJsonValue when a key is absent or null, or with optionalValue,
 * which yields null. applyToState either changes the store directly by creating, renaming,
 * removing, finishing deletion of or restoring a folder, or throws RefreshNeededException carrying
 * the folder id so that the caller refreshes instead.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.Identifier;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public abstract class FolderEvent implements StateAction, MessageCodec.Event {
    public final ZonedDateTime dateTime;

    /**
     * Private constructors limit subclasses to the event classes nested in this file.
     */
    private FolderEvent(ZonedDateTime dateTime) {
        this.dateTime = dateTime;
    }
    private FolderEvent(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
        this.dateTime = requireValue(objectMapper, source, "dateTime", ZonedDateTime.class);
    }


    /**
     * Folder-created event; all four keys are required, and the FolderDto is built once at
     * construction so that applyToState only hands it to the store.
     */
    public static class NewFolder2 extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final FolderDto folder;

        public NewFolder2(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime, String name) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.folder = toWorkspaceFolder(this.parentFolderId, this.folderId, this.name, this.dateTime);
        }

        public NewFolder2(ObjectMapper objectMapper, JsonNode jsonNode) throws MissingJsonValue {
            super(objectMapper, jsonNode);
            this.parentFolderId = requireValue(objectMapper, jsonNode, "parentFolderID", UUID.class);
            this.folderId = requireValue(objectMapper, jsonNode, "folderID", UUID.class);
            this.name = requireValue(objectMapper, jsonNode, "name", String.class);
            this.folder = toWorkspaceFolder(this.parentFolderId, this.folderId, this.name, this.dateTime);
        }

        /**
         * A new folder's DTO is filled with fixed values: all four AccessRights flags true, a null
         * argument, a FolderColor built from a null Color, two false flags and the event time
         * converted to an Instant.
         */
        private static FolderDto toWorkspaceFolder(UUID parentFolderId, UUID folderId, String name, ZonedDateTime timestamp) {
            return new FolderDto(
                    parentFolderId, folderId, name, false,
                    new AccessRights(true, true, true, true), null,
                    new FolderColor((Color) null), false, timestamp.toInstant()
            );
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) {
            // Creation happens only when findService finds nothing for this id, so a second event
            // for the same folder leaves the store unchanged.
            if (workspaceManager.findService(this.folderId).isEmpty()) {
                workspaceManager.createFolder(this.folder, taskQueue);
            }
        }

        @Override
        public String toString() {
            return "NewFolder{" +
                    "name='" + name + '\'' +
                    ", parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Folder-moved event; parent, folder id and name are required, while the previous parent is
     * optional.
     */
    public static class MovedFolder extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final UUID previousParentFolderId;

        public MovedFolder(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime, String name, UUID previousParentFolderId) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.previousParentFolderId = previousParentFolderId;
        }

        public MovedFolder(ObjectMapper objectMapper, JsonNode jsonNode) throws MissingJsonValue {
            super(objectMapper, jsonNode);
            this.parentFolderId = requireValue(objectMapper, jsonNode, "parentFolderID", UUID.class);
            this.folderId = requireValue(objectMapper, jsonNode, "folderID", UUID.class);
            this.name = requireValue(objectMapper, jsonNode, "name", String.class);
            // When the previous parent is absent it falls back to the new parent. For example,
            // parent A with no previous key yields previousParentFolderId A.
            UUID previousParentFolderId = optionalValue(objectMapper, jsonNode, "previousParentFolderId", UUID.class);
            this.previousParentFolderId = previousParentFolderId == null ? this.parentFolderId : previousParentFolderId;
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) {
            // A move and a rename both go through one renameFolder call with the new parent and
            // name; the previous parent is not passed to the store.
            workspaceManager.renameFolder(this.folderId, this.parentFolderId, this.name, taskQueue);
        }

        @Override
        public String toString() {
            return "MovedFolder{" +
                    "previousParentFolderId=" + previousParentFolderId +
                    ", parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Folder-deleted event; parent, folder id and permanent are all required when decoding from
     * JSON.
     */
    public static class DeletedFolder extends FolderEvent {
        @Nullable
        public final UUID parentFolderId;
        public final UUID folderId;
        public final boolean permanent;

        /**
         * This constructor stamps the current time and leaves parentFolderId null, which is why
         * that field is nullable even though the JSON constructor requires it.
         */
        public DeletedFolder(UUID folderId, boolean permanent) {
            super(ZonedDateTime.now());
            this.parentFolderId = null;
            this.folderId = folderId;
            this.permanent = permanent;
        }

        public DeletedFolder(ObjectMapper objectMapper, JsonNode jsonNode) throws MissingJsonValue {
            super(objectMapper, jsonNode);
            this.parentFolderId = requireValue(objectMapper, jsonNode, "parentFolderID", UUID.class);
            this.folderId = requireValue(objectMapper, jsonNode, "folderID", UUID.class);
            this.permanent = requireValue(objectMapper, jsonNode, "permanent", Boolean.class);
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) {
            // A permanent deletion removes the folder from the store without using the task queue.
            // A non-permanent one is completed through finishFolderDeletion with the queue.
            if (this.permanent) {
                workspaceManager.removeFolder(folderId);
            } else {
                workspaceManager.finishFolderDeletion(folderId, taskQueue);
            }
        }

        @Override
        public String toString() {
            return "DeletedFolder{" +
                    "parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", permanent=" + permanent +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Folder-metadata event; name and colour are read from the nested newMetadata object. If
     * newMetadata is absent, jsonNode.get returns null and optionalValue yields null for both
     * fields.
     */
    public static class FolderMetadataChanged extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final Identifier name;
        public final FolderColor folderColor;

        public FolderMetadataChanged(ObjectMapper objectMapper, JsonNode jsonNode) throws MissingJsonValue {
            super(objectMapper, jsonNode);
            this.parentFolderId = requireValue(objectMapper, jsonNode, "parentFolderID", UUID.class);
            this.folderId = requireValue(objectMapper, jsonNode, "folderID", UUID.class);
            this.name = optionalValue(objectMapper, jsonNode.get("newMetadata"), "name", Identifier.class);
            this.folderColor = optionalValue(objectMapper, jsonNode.get("newMetadata"), "folderColor", FolderColor.class);
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) throws RefreshNeededException {
            // Metadata changes are not applied locally; every such event asks the caller to
            // refresh this folder.
            throw new RefreshNeededException(this.folderId);
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" +
                    "parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Permissions event; both folderID and parentFolderID are required.
     */
    public static class PermissionsChanged extends FolderEvent {
        public final UUID folderId;
        public final UUID parentFolderId;

        public PermissionsChanged(ObjectMapper objectMapper, JsonNode jsonNode) throws MissingJsonValue {
            super(objectMapper, jsonNode);
            this.folderId = requireValue(objectMapper, jsonNode, "folderID", UUID.class);
            this.parentFolderId = requireValue(objectMapper, jsonNode, "parentFolderID", UUID.class);
        }

        /**
         * Only the root comparison has an effect. For example, with root R, parent R throws
         * RefreshNeededException, and a folder under any other parent is dropped. The equals call
         * is made on the root id, so it never dereferences parentFolderId.
         */
        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) throws RefreshNeededException {
            // A permission change on a folder directly under the root requires a refresh
            if (workspaceManager.getRootId().equals(parentFolderId))
                throw new RefreshNeededException(this.folderId);
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" +
                    ", folderId=" + folderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Folder-restored event; parentFolderID and folderID are both required.
     */
    public static class FolderRestored extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;

        public FolderRestored(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
        }

        public FolderRestored(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = requireValue(objectMapper, source, "parentFolderID", UUID.class);
            this.folderId = requireValue(objectMapper, source, "folderID", UUID.class);
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspaceManager, TaskQueue taskQueue) throws RefreshNeededException {
            // The folder goes in the first list and no documents in the second, mirroring
            // DocumentRestored, which uses the second list.
            workspaceManager.applyDeletedFolders(List.of(folderId), Collections.emptyList(), taskQueue);
        }
    }

    /**
     * Same contract as the copy in DocumentEvent: an absent key or a JSON null throws
     * MissingJsonValue, and any other value is converted by the mapper.
     */
    private static <T> T requireValue(ObjectMapper objectMapper, JsonNode source, String key, Class<T> clazz) throws MissingJsonValue {
        if (!source.hasNonNull(key)) {
            throw new MissingJsonValue("Missing key in websocket event: " + key);
        }
        return objectMapper.convertValue(source.get(key), clazz);
    }

    /**
     * Accepts a null node, which FolderMetadataChanged relies on when newMetadata is missing.
     */
    private static <T> T optionalValue(ObjectMapper objectMapper, JsonNode jsonNode, String key, Class<T> clazz) {
        if (jsonNode == null || !jsonNode.hasNonNull(key)) return null;
        return objectMapper.convertValue(jsonNode.get(key), clazz);
    }
}
