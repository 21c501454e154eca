/*
 * Turns document change events from a websocket message into objects and applies each one to the
 * local cloud workspace. Each constructor reads its fields from the event's JSON node through
 * EventCodec's helpers, so a missing or null required key throws MissingJsonValue and no
 * half-built event is created. In apply, most subclasses first call
 * RevisionedDocumentEvent.isUpToDate and stop if the local revision already covers the event. They
 * then either run a DocumentSyncOperation for that single document or change the WorkspaceIndex
 * directly while holding its lock. Where a lock is taken before a sync, it is released before the
 * sync operation runs.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.IndexChangeContext;
import com.nordedex.plugins.cloud.workspace.WorkspaceIndex;
import com.nordedex.plugins.cloud.workspace.operations.DocumentSyncOperation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

/**
 * Every event in this family carries a required document id and date-time, and subclasses read
 * their own extra keys after this base constructor has run.
 */
public abstract class DocumentEvent implements DocumentEventHandler, EventCodec.Event {
    public final UUID documentId;
    public final ZonedDateTime dateTime;

    /**
     * Reads "documentID" as a UUID and "dateTime" as a ZonedDateTime. Either one absent or JSON
     * null throws MissingJsonValue before any subclass field is read.
     */
    protected DocumentEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
        this.documentId = EventCodec.getRequiredValue(objectMapper, json, "documentID", UUID.class);
        this.dateTime = EventCodec.getDateTime(objectMapper, json);
    }

    /**
     * This is the only document event that requires "parentFolderID"; the others treat that key as
     * optional.
     */
    public static class NewDocumentEvent extends RevisionedDocumentEvent {
        public final UUID parentFolderId;

        public NewDocumentEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getRequiredValue(objectMapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) throws RequestExecutionException {
            // Returns early when the index already holds this revision or a newer one. When the
            // event carries no revision, this check never returns true.
            if(isUpToDate(workspace)) return;

            // Create new document if we don't already know about this documentId
            WorkspaceIndex index = workspace.getIndex();
            // The lock is held only for the state lookup, not while the sync operation below runs.
            synchronized (index.getLock()) {
                // Any tag other than NOT_FOUND means the index already tracks this id, so no fetch
                // is made.
                if(index.getDocumentState(documentId).tag != CloudLocalDocumentState.Tag.NOT_FOUND) {
                    Logs.fine("We already know about document " + documentId + " (we may have created it ourselves)");
                    return;
                }
            }

            // Fetches just this one document, addressed by a URN built from its UUID. A
            // RequestExecutionException from runOperation is passed on to the caller of apply.
            workspace.runOperation(new DocumentSyncOperation(ProgressListener.EMPTY, new URN[]{UrnUtilities.makeFromUuid(documentId)}));
        }

        @Override
        public String toString() {
            return "NewDocument{" + "documentId=" + documentId + ", parentFolderId=" + parentFolderId + ", dateTime=" + dateTime + '}';
        }
    }

    /**
     * parentFolderId, previousParentFolderId and name are null when their keys are absent, while
     * partsChanged is required. apply reads none of them.
     */
    public static class DocumentUpdatedEvent extends RevisionedDocumentEvent {
        public final UUID parentFolderId;
        public final UUID previousParentFolderId;
        public final boolean partsChanged;
        public final String name;


        public DocumentUpdatedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getOptionalValue(objectMapper, json, "parentFolderID", UUID.class);
            this.previousParentFolderId = EventCodec.getOptionalValue(objectMapper, json, "previousParentFolderID", UUID.class);
            this.name = EventCodec.getOptionalValue(objectMapper, json, "name", String.class);
            // The required-value check rules out a null result, so unboxing the returned Boolean
            // into the primitive field cannot fail on a JSON null.
            this.partsChanged = EventCodec.getRequiredValue(objectMapper, json, "partsChanged", Boolean.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) throws RequestExecutionException {
            if(isUpToDate(workspace)) return;

            // Always re-fetch the document, whatever kind of update this was
            workspace.runOperation(new DocumentSyncOperation(ProgressListener.EMPTY, new URN[]{UrnUtilities.makeFromUuid(documentId)}));
        }

        @Override
        public String toString() {
            return "DocumentUpdated{" + "documentId=" + documentId + ", parentFolderId=" + parentFolderId + ", previousParentFolderId=" + previousParentFolderId +
                    ", partsChanged=" + partsChanged + ", name='" + name + '\'' + ", timestamp=" + dateTime + '}';
        }
    }

    /**
     * Unlike the other revisioned events, apply here does not call isUpToDate, so it changes the
     * index whatever the local revision is.
     */
    public static class DocumentDeletedEvent extends RevisionedDocumentEvent {
        public final UUID parentFolderId;
        public final boolean permanent;

        public DocumentDeletedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getOptionalValue(objectMapper, json, "parentFolderID", UUID.class);
            this.permanent = EventCodec.getRequiredValue(objectMapper, json, "permanent", Boolean.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) {
            WorkspaceIndex index = workspace.getIndex();
            // Both branches change the index while holding its lock, and both pass ctx to the
            // index call.
            synchronized (index.getLock()) {
                // When permanent is true, the document is removed from the index. Otherwise a
                // one-entry map from the id's string form to a null revision is handed to
                // updateDocumentRevisions.
                if(permanent) {
                    index.removeDocument(documentId, true, ctx);
                } else {
                    final Map documentRevisions = new HashMap<>();
                    documentRevisions.put(documentId.toString(), null);
                    index.updateDocumentRevisions(documentRevisions, ctx);
                }
            }
        }

        @Override
        public String toString() {
            return "DocumentDeleted{" + "documentId=" + documentId + ", parentFolderId=" + parentFolderId + ", permanent=" + permanent + ", timestamp=" + dateTime + '}';
        }
    }

    public static class DocumentImportedEvent extends RevisionedDocumentEvent {
        public final UUID parentFolderId;

        /**
         * parentFolderID is optional here and left null when absent; the revision is read by
         * RevisionedDocumentEvent.
         */
        public DocumentImportedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getOptionalValue(objectMapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) {
            if(isUpToDate(workspace)) return;
        }

        @Override
        public String toString() {
            return "DocumentImported{";
        }
    }

    /**
     * Extends DocumentEvent directly, so it has no documentRevision and no isUpToDate check; it
     * carries its own required newAdditionalXmlRevision instead.
     */
    public static class DocumentAdditionalXmlUpdatedEvent extends DocumentEvent {
        public final UUID parentFolderId;
        public final long newAdditionalXmlRevision;

        public DocumentAdditionalXmlUpdatedEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getOptionalValue(objectMapper, json, "parentFolderID", UUID.class);
            // long.class is a Class<Long>, so the helper returns a Long, which is unboxed into the
            // field; the required-value check rules out null.
            this.newAdditionalXmlRevision = EventCodec.getRequiredValue(objectMapper, json, "newAdditionalXmlRevision", long.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) {
            // Additional XML updates are ignored
        }

        @Override
        public String toString() {
            return "DocumentAdditionalXmlUpdated{" + "documentId=" + documentId + ", parentFolderId=" + parentFolderId + ", newAdditionalXmlRevision=" +
                    newAdditionalXmlRevision + ", timestamp=" + dateTime + '}';
        }
    }

    /**
     * parentFolderId is optional and is not read by apply.
     */
    public static class DocumentRestoredEvent extends RevisionedDocumentEvent {

        public final UUID parentFolderId;

        public DocumentRestoredEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
            super(objectMapper, json);
            this.parentFolderId = EventCodec.getOptionalValue(objectMapper, json, "parentFolderID", UUID.class);
        }

        @Override
        public void apply(CloudWorkspace workspace, IndexChangeContext ctx) throws RequestExecutionException {
            if(isUpToDate(workspace)) return;

            WorkspaceIndex index = workspace.getIndex();
            // Restores only this document, because the folder list passed in is empty.
            index.restoreNodes(List.of(), List.of(documentId), ctx);
        }
    }
}
