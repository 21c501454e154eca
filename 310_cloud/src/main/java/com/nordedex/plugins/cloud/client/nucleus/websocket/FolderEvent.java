/*
 * Folder change events from the websocket, each able to apply itself to a WorkspaceIndex. Most
 * classes have two constructors: one reads fields from a JSON event node through EventCodec and
 * throws MissingJsonValue for missing keys, and one takes the values directly. In apply, an event
 * either changes the index (add, trash or delete permanently, move, restore) or throws
 * RefreshNeededException with the folder id, which leaves the refresh to the caller. Unlike
 * document events, there is no revision check here. apply is given the index rather than the
 * workspace, and takes no lock itself.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.workspace.IndexChangeContext;
import com.nordedex.plugins.cloud.workspace.WorkspaceIndex;
import com.nordedex.plugins.cloud.workspace.nodes.FolderNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public abstract class FolderEvent implements FolderEventHandler, EventCodec.Event {

    /**
     * Read from the JSON key "dateTime", like the other event families, even though the field here
     * is called timestamp.
     */
    public final ZonedDateTime timestamp;

    /**
     * Both constructors are private, so only the nested subclasses can extend FolderEvent.
     */
    private FolderEvent(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }

    private FolderEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
        this.timestamp = EventCodec.getDateTime(objectMapper, json);
    }

    /**
     * The FolderNode is built once in the constructor, from either set of inputs, and reused by
     * apply.
     */
    public static class NewFolderEvent extends FolderEvent {

        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final FolderNode folder;

        public NewFolderEvent(UUID parentFolderId, UUID folderId, ZonedDateTime timestamp, String name) {
            super(timestamp);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.folder = buildFolder(parentFolderId, folderId, name, timestamp);
        }

        public NewFolderEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
            this.name = EventCodec.getRequiredValue(objectMapper, json, "name", String.class);
            this.folder = buildFolder(parentFolderId, folderId, name, timestamp);
        }

        /**
         * Sets all four access-rights flags to true, gives no colour, sets both boolean arguments
         * to false, and uses the event time as an Instant. The event itself carries none of these
         * values apart from the time.
         */
        private static FolderNode buildFolder(UUID parentFolderId, UUID folderId, String name, ZonedDateTime timestamp) {
            return new FolderNode(parentFolderId, folderId, name, false, new AccessRights(true, true, true, true), null,
                    new FolderColor((Color) null), false, timestamp.toInstant());
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) {
            // Only add the folder if the index doesn't know about it yet
            if(index.findFolder(folderId).isEmpty()) {
                // Because of the findFolder check, a second event for the same folderId leaves the
                // index unchanged.
                index.addFolder(folder, ctx);
            }
        }

        @Override
        public String toString() {
            return "NewFolder{" + "name='" + name + '\'' + ", parentFolderId=" + parentFolderId + ", folderId=" + folderId + ", dateTime=" + timestamp + '}';
        }
    }

    /**
     * The direct constructor stamps the current time and leaves the parent null, while the JSON
     * constructor requires "parentFolderID".
     */
    public static class FolderDeletedEvent extends FolderEvent {

        @Nullable
        public final UUID parentFolderId;
        public final UUID folderId;
        public final boolean permanent;

        public FolderDeletedEvent(UUID folderId, boolean permanent) {
            super(ZonedDateTime.now());
            this.parentFolderId = null;
            this.folderId = folderId;
            this.permanent = permanent;
        }

        public FolderDeletedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
            this.permanent = EventCodec.getRequiredValue(objectMapper, json, "permanent", Boolean.class);
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) {
            // permanent chooses between deleteFolderPermanently, which is not given ctx, and
            // trashFolder, which is.
            if(permanent) {
                index.deleteFolderPermanently(folderId);
            } else {
                index.trashFolder(folderId, ctx);
            }
        }

        @Override
        public String toString() {
            return "DeletedFolder{" + "parentFolderId=" + parentFolderId + ", folderId=" + folderId + ", permanent=" + permanent + ", dateTime=" + timestamp + '}';
        }
    }

    /**
     * newName and folderColor are read from the nested "newMetadata" object. If that object is
     * absent, json.get returns null and both fields end up null.
     */
    public static class FolderMetadataChangedEvent extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final FolderName newName;
        public final FolderColor folderColor;

        public FolderMetadataChangedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
            this.newName = EventCodec.getOptionalValue(objectMapper, json.get("newMetadata"), "name", FolderName.class);
            this.folderColor = EventCodec.getOptionalValue(objectMapper, json.get("newMetadata"), "folderColor", FolderColor.class);
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) throws RefreshNeededException {
            throw new RefreshNeededException(folderId);
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" + "parentFolderId=" + parentFolderId + ", folderId=" + folderId + ", dateTime=" + timestamp + '}';
        }
    }

    public static class FolderPermissionsChangedEvent extends FolderEvent {
        public final UUID folderId;
        public final UUID parentFolderId;

        public FolderPermissionsChangedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) throws RefreshNeededException {
            // Only a folder directly under the root triggers a refresh. For example, with root R,
            // a parent of R throws RefreshNeededException(folderId), while any other parent makes
            // apply do nothing.
            if (index.getRootFolderId().equals(parentFolderId)) {
                throw new RefreshNeededException(folderId);
            }
        }

        @Override
        public String toString() {
            return "PermissionsChanged{" + ", folderId=" + folderId + ", dateTime=" + timestamp + '}';
        }
    }

    public static class FolderMovedEvent extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final UUID previousParentFolderId;

        public FolderMovedEvent(UUID parentFolderId, UUID folderId, ZonedDateTime timestamp, String name, UUID previousParentFolderId) {
            super(timestamp);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.previousParentFolderId = previousParentFolderId;
        }

        public FolderMovedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
            this.name = EventCodec.getRequiredValue(objectMapper, json, "name", String.class);
            // When this key is absent, the previous parent defaults to the new parent, so the
            // field is never null for events built from JSON.
            UUID movedFolderId = EventCodec.getOptionalValue(objectMapper, json, "previousParentFolderId", UUID.class);
            if(movedFolderId == null) {
                this.previousParentFolderId = parentFolderId;
            } else {
                this.previousParentFolderId = movedFolderId;
            }
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) {
            // Only the new parent and name go to the index; previousParentFolderId is not used by
            // apply.
            index.moveFolder(folderId, parentFolderId, name, ctx);
        }

        @Override
        public String toString() {
            return "MovedFolder{" + "previousParentFolderId=" + previousParentFolderId + ", parentFolderId=" + parentFolderId + ", folderId=" + folderId + ", dateTime=" + timestamp + '}';
        }
    }

    public static class FolderRestoredEvent extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;

        public FolderRestoredEvent(UUID parentFolderId, UUID folderId, ZonedDateTime timestamp) {
            super(timestamp);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
        }

        public FolderRestoredEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
            this.folderId = EventCodec.getRequiredValue(objectMapper, json, "folderID", UUID.class);
        }

        @Override
        public void apply(WorkspaceIndex index, IndexChangeContext ctx) throws RefreshNeededException {
            // Restores only this folder, because the document list passed in is empty.
            index.restoreNodes(List.of(folderId), Collections.emptyList(), ctx);
        }
    }
}
