/*
 * Turns document activity events from the stream into immutable typed objects, each of which
 * applies itself to the cloud workspace by submitting one request in execute. Each constructor
 * reads its fields from the event JSON through ActivityMessageCodec. It uses requireValue for
 * fields that must be present, which makes the constructor throw MissingJsonValue when they are
 * missing, and optionalValue for fields that may be absent and then hold null. The base reads the
 * document id and timestamp; subclasses add their own fields and choose the request.
 * ActivityStreamClient hands these objects to its document listeners.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.websocketRequests.FetchIfStaleRequest;
import com.nordedex.plugins.cloud.workspace.requests.websocketRequests.FetchMissingDocumentRequest;
import com.nordedex.plugins.cloud.workspace.requests.websocketRequests.RefreshHistoryRequest;
import com.nordedex.plugins.cloud.workspace.requests.websocketRequests.RemoveDocumentRequest;
import com.nordedex.plugins.cloud.workspace.requests.websocketRequests.UpdateTimestampRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Base for the document events; every subclass constructor calls this one first, so documentID and
 * the timestamp are read before any subclass field.
 */
public abstract class DocumentActivity implements WorkspaceRequestExecutor, ActivityMessageCodec.Payload {

    public final UUID documentId;
    public final ZonedDateTime timestamp;

    /**
     * "documentID" is required, so an event without it fails with MissingJsonValue before any
     * subclass field is looked at.
     */
    protected DocumentActivity(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
        documentId = ActivityMessageCodec.requireValue(mapper, json, "documentID", UUID.class);
        timestamp = ActivityMessageCodec.readTimestamp(mapper, json);
    }

    /**
     * A created document is fetched into the workspace. parentFolderID is required here, while
     * every other subclass in this file reads it as optional.
     */
    public static class DocumentCreated extends DocumentRevisionActivity {

        public final UUID parentFolderId;

        public DocumentCreated(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.requireValue(mapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException {
            workspace.execute(new FetchMissingDocumentRequest(documentId, workspace));
        }

        @Override
        public String toString() {
            return "NewDocument{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", dateTime=" + timestamp +
                    '}';
        }
    }

    public static class DocumentUpdated extends DocumentRevisionActivity {

        public final UUID parentFolderId;
        public final UUID previousParentFolderId;
        public final String name;
        public final boolean partsChanged;

        /**
         * The parent, previous parent and name are optional and can be null, while partsChanged is
         * required.
         */
        public DocumentUpdated(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"parentFolderID", UUID.class);
            this.previousParentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"previousParentFolderID", UUID.class);
            this.name = ActivityMessageCodec.optionalValue(mapper, json,"name", String.class);
            this.partsChanged = ActivityMessageCodec.requireValue(mapper, json,"partsChanged", Boolean.class);
        }

        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException {
            // Passes the document id together with the revision inherited from
            // DocumentRevisionActivity; none of the fields read in this constructor go into the
            // request.
            workspace.execute(new FetchIfStaleRequest(documentId, revision, workspace));
        }

        @Override
        public String toString() {
            return "DocumentUpdated{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", previousParentFolderId=" + previousParentFolderId +
                    ", partsChanged=" + partsChanged +
                    ", name='" + name + '\'' +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }

    public static class DocumentDeleted extends DocumentRevisionActivity {
        public final UUID parentFolderId;
        public final boolean permanent;
        public final OffsetDateTime expiresAt;

        public DocumentDeleted(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"parentFolderID", UUID.class);
            // "permanent" and "expiresAt" are both required, even for a permanent delete, and both
            // are handed to UpdateTimestampRequest.
            this.permanent = ActivityMessageCodec.requireValue(mapper, json,"permanent", Boolean.class);
            this.expiresAt = ActivityMessageCodec.requireValue(mapper, json,"expiresAt", OffsetDateTime.class);
        }

        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException {
            workspace.execute(new UpdateTimestampRequest(documentId, permanent, expiresAt));
        }

        @Override
        public String toString() {
            return "DocumentDeleted{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", permanent=" + permanent +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }

    public static class DocumentImported extends DocumentRevisionActivity {
        public final UUID parentFolderId;

        public DocumentImported(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"parentFolderID", UUID.class);
        }

        /**
         * An import submits no workspace request, so this never throws.
         */
        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) {
            // noop
        }

        @Override
        public String toString() {
            return "DocumentImported{";
        }
    }

    /**
     * Extends DocumentActivity directly rather than DocumentRevisionActivity, so it carries only
     * documentId and timestamp from the base plus its own newAdditionalXmlRevision.
     */
    public static class DocumentAdditionalXmlUpdated extends DocumentActivity {
        public final UUID parentFolderId;

        public final long newAdditionalXmlRevision;

        public final List<String> globalKeysUpserted;
        public final List<String> globalKeysRemoved;

        public final List<String> userKeysUpserted;
        public final List<String> userKeysRemoved;

        public DocumentAdditionalXmlUpdated(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"parentFolderID", UUID.class);

            // Long.TYPE asks for the primitive long class, and the result unboxes into the long
            // field.
            this.newAdditionalXmlRevision = ActivityMessageCodec.requireValue(mapper, json, "newAdditionalXmlRevision", Long.TYPE);

            // Each list is wrapped read-only, so holders of this event, including listeners,
            // cannot change the keys that execute later passes on.
            this.globalKeysUpserted = Collections.unmodifiableList(ActivityMessageCodec.readList(mapper, json, "globalKeysUpserted", String.class));
            this.globalKeysRemoved = Collections.unmodifiableList(ActivityMessageCodec.readList(mapper, json, "globalKeysRemoved", String.class));
            this.userKeysUpserted = Collections.unmodifiableList(ActivityMessageCodec.readList(mapper, json, "userKeysUpserted", String.class));
            this.userKeysRemoved = Collections.unmodifiableList(ActivityMessageCodec.readList(mapper, json, "userKeysRemoved", String.class));
        }

        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException {
            // Only the upserted global keys and the new revision go to the request; the removed
            // global keys and both user-key lists are not passed.
            workspace.execute(new RefreshHistoryRequest(documentId, globalKeysUpserted, newAdditionalXmlRevision, workspace));
        }

        @Override
        public String toString() {
            return "DocumentAdditionalXmlUpdated{" +
                    "parentFolderId=" + parentFolderId +
                    ", newAdditionalXmlRevision=" + newAdditionalXmlRevision +
                    ", globalKeysUpserted=" + globalKeysUpserted +
                    ", globalKeysRemoved=" + globalKeysRemoved +
                    ", userKeysUpserted=" + userKeysUpserted +
                    ", userKeysRemoved=" + userKeysRemoved +
                    ", documentId=" + documentId +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }

    public static class DocumentSynced extends DocumentRevisionActivity {
        public final UUID parentFolderId;

        public DocumentSynced(ObjectMapper mapper, JsonNode json) throws MissingJsonValue {
            super(mapper, json);
            this.parentFolderId = ActivityMessageCodec.optionalValue(mapper, json,"parentFolderID", UUID.class);
        }

        @Override
        public void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException {
            // A sync event submits RemoveDocumentRequest for this document id.
            workspace.execute(new RemoveDocumentRequest(documentId));
        }
    }
}
