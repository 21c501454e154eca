/*
 * Group membership events from the websocket, covering a user added to a group and a user removed
 * from one. GroupEvent holds the required group id and date-time, and GroupUserEvent adds the
 * required user id and group name. The two concrete classes only pass their arguments up the
 * chain. Each class has a constructor that reads JSON through the EventCodec helpers and another
 * that takes the values directly. None of these classes overrides a handler method.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.UUID;

public abstract class GroupEvent implements GroupEventHandler, EventCodec.Event {
    public final UUID groupId;
    public final ZonedDateTime dateTime;

    public GroupEvent(UUID groupId, ZonedDateTime timestamp) {
        this.groupId = groupId;
        this.dateTime = timestamp;
    }

    /**
     * Reads "groupID" and "dateTime"; either one missing or null throws MissingJsonValue.
     */
    protected GroupEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
        this.groupId = EventCodec.getRequiredValue(objectMapper, json, "groupID", UUID.class);
        this.dateTime = EventCodec.getDateTime(objectMapper, json);
    }

    /**
     * Adds no fields of its own; only the class tells an addition apart from a removal.
     */
    public static class UserAddedToGroupEvent extends GroupUserEvent {

        public UserAddedToGroupEvent(UUID groupId, UUID userId, String groupName, ZonedDateTime timestamp) {
            super(groupId, userId, groupName, timestamp);
        }

        public UserAddedToGroupEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
        }

    }

    public static class UserRemovedFromGroupEvent extends GroupUserEvent {

        public UserRemovedFromGroupEvent(UUID groupId, UUID userId, String groupName, ZonedDateTime timestamp) {
            super(groupId, userId, groupName, timestamp);
        }

        public UserRemovedFromGroupEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
        }

    }

    /**
     * The shared base for both membership events. "userID" and "groupName" are read after
     * GroupEvent's "groupID" and "dateTime", so a message missing any of the four throws
     * MissingJsonValue.
     */
    public abstract static class GroupUserEvent extends GroupEvent {

        public final UUID userId;
        public final String groupName;

        public GroupUserEvent(UUID groupId, UUID userId, String groupName, ZonedDateTime timestamp) {
            super(groupId, timestamp);
            this.userId = userId;
            this.groupName = groupName;
        }

        public GroupUserEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.userId = EventCodec.getRequiredValue(objectMapper, json, "userID", UUID.class);
            this.groupName = EventCodec.getRequiredValue(objectMapper, json, "groupName", String.class);
        }
    }
}
