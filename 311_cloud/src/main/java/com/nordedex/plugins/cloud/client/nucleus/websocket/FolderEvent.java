/*
 * Turns the Folder events of the activity stream, which arrive as JSON nodes, into immutable typed
 * objects for created, moved and deleted folders and for permission changes. Each subtype has two
 * constructors: one that takes values directly, and one that parses a JsonNode with a supplied
 * ObjectMapper. The parsing constructors first let the base read "dateTime" and then read their
 * own keys through readRequired. readRequired throws MissingJsonValue when a key is absent or JSON
 * null, so a parsed event never holds a null required field.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * A class to represent and parse events from a Folder resource on Nucleus' Activity Stream
 */
public class FolderEvent implements WebsocketCodec.EventPayload {
    /**
     * Time of the event, shared by every subtype and set by one of the two base constructors.
     */
    public final ZonedDateTime dateTime;

    private FolderEvent(ZonedDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Runs before the subtype reads its own keys, so an event with no dateTime fails before any
     * other field is looked at.
     */
    private FolderEvent(ObjectMapper mapper, JsonNode node) throws MissingJsonValue {
        this.dateTime = readRequired(mapper, node, "dateTime", ZonedDateTime.class);
    }

    /**
     * Event for a newly created folder, holding its id, its parent's id and its name.
     */
    public static class FolderCreated extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;

        public FolderCreated(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime, String name) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
        }

        public FolderCreated(ObjectMapper mapper, JsonNode node) throws MissingJsonValue {
            super(mapper, node);
            // Keys are spelled with an upper-case "ID" ("parentFolderID", "folderID"), unlike the
            // Java field names.
            this.parentFolderId = readRequired(mapper, node, "parentFolderID", UUID.class);
            this.folderId = readRequired(mapper, node, "folderID", UUID.class);
            this.name = readRequired(mapper, node, "name", String.class);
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
     * Event for a folder that now sits under parentFolderId, holding the parent it had before as
     * well.
     */
    public static class FolderMoved extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;
        public final String name;
        public final UUID previousParentFolderId;

        public FolderMoved(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime, String name, UUID previousParentFolderId) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
            this.name = name;
            this.previousParentFolderId = previousParentFolderId;
        }

        public FolderMoved(ObjectMapper mapper, JsonNode node) throws MissingJsonValue {
            super(mapper, node);
            this.parentFolderId = readRequired(mapper, node, "parentFolderID", UUID.class);
            this.folderId = readRequired(mapper, node, "folderID", UUID.class);
            this.name = readRequired(mapper, node, "name", String.class);
            // Unlike the required keys, this key is spelled with a lower-case "Id", and it may be
            // absent or null.
            UUID previousParent = readOptional(mapper, node, "previousParentFolderId", UUID.class);
            // When there is no previous parent, both parent fields hold the same id. For example,
            // if parentFolderID is P and previousParentFolderId is missing, previousParentFolderId
            // becomes P, so a reader sees the move as staying under P.
            if (previousParent == null) {
                previousParentFolderId = this.parentFolderId;
            } else {
                previousParentFolderId = previousParent;
            }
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
     * Event for a removed folder, holding only its id and the id of its parent.
     */
    public static class FolderDeleted extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;

        public FolderDeleted(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
        }

        public FolderDeleted(ObjectMapper mapper, JsonNode node) throws MissingJsonValue {
            super(mapper, node);
            this.parentFolderId = readRequired(mapper, node, "parentFolderID", UUID.class);
            this.folderId = readRequired(mapper, node, "folderID", UUID.class);
        }

        @Override
        public String toString() {
            return "DeletedFolder{" +
                    "parentFolderId=" + parentFolderId +
                    ", folderId=" + folderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Event for a change to a folder's permissions, carrying the same ids as a deletion.
     */
    public static class PermissionsChanged extends FolderEvent {
        public final UUID parentFolderId;
        public final UUID folderId;

        public PermissionsChanged(UUID parentFolderId, UUID folderId, ZonedDateTime dateTime) {
            super(dateTime);
            this.parentFolderId = parentFolderId;
            this.folderId = folderId;
        }

        public PermissionsChanged(ObjectMapper mapper, JsonNode node) throws MissingJsonValue {
            super(mapper, node);
            this.parentFolderId = readRequired(mapper, node, "parentFolderID", UUID.class);
            this.folderId = readRequired(mapper, node, "folderID", UUID.class);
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
     * Fails only when the key is absent or explicitly JSON null. Otherwise
     * ObjectMapper.convertValue turns the node into the requested type, and that call raises
     * IllegalArgumentException if the value cannot be converted, for example a UUID key holding
     * "abc".
     */
    private static <T> T readRequired(ObjectMapper mapper, JsonNode event, String key, Class<T> type) throws MissingJsonValue {
        if (!event.hasNonNull(key)) {
            throw new MissingJsonValue("Missing key in websocket event: " + key);
        }
        return mapper.convertValue(event.get(key), type);
    }

    /**
     * Same conversion as readRequired, but an absent or null key gives null instead of an
     * exception, so callers must supply their own default.
     */
    private static <T> T readOptional(ObjectMapper mapper, JsonNode event, String key, Class<T> type) throws MissingJsonValue {
        if (!event.hasNonNull(key)) {
            return null;
        }
        return mapper.convertValue(event.get(key), type);
    }
}
