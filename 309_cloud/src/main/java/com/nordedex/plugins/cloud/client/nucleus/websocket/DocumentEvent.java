/*
 * Turns document push notifications from the websocket into typed events and applies each one to
 * the local cloud workspace. MessageCodec builds a subclass from the event JSON through the
 * ObjectMapper constructors. Those constructors read fields with requireValue, which throws
 * MissingJsonValue, or optionalValue, which yields null. applyToWorkspace then decides what to do.
 * Most subclasses first ask RevisionedDocumentEvent.isLocalRevisionCurrent and stop when the local
 * copy is already at or past the event revision. Otherwise they run a download request or a
 * deletion or restore through the workspace store, taking the store's state lock where they read
 * local document state.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.requests.DownloadDocumentsRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

/**
 * Document push notification events that arrive via the websocket connection.
 */
public abstract class DocumentEvent implements WorkspaceAction, MessageCodec.Event {
    /**
     * Key for every store lookup, download URN, deletion and restore made in applyToWorkspace.
     */
    public final UUID documentId;
    public final ZonedDateTime dateTime;

    protected DocumentEvent(UUID documentId, ZonedDateTime dateTime) {
        this.documentId = documentId;
        this.dateTime = dateTime;
    }

    /**
     * Both documentID and dateTime are required, so a message lacking either throws
     * MissingJsonValue, which MessageCodec.parse turns into a DecodeException.
     */
    protected DocumentEvent(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
        this.documentId = requireValue(objectMapper, source, "documentID", UUID.class);
        this.dateTime = requireValue(objectMapper, source, "dateTime", ZonedDateTime.class);
    }

    /**
     * Event for a document created on the server; parentFolderID is required here, while the other
     * document events treat it as optional.
     */
    public static class NewDocument extends RevisionedDocumentEvent {
        public final UUID parentFolderId;

        public NewDocument(UUID documentId, UUID parentFolderId, Long documentRevision, ZonedDateTime dateTime) {
            super(documentId, dateTime, documentRevision);
            this.parentFolderId = parentFolderId;
        }

        public NewDocument(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = requireValue(objectMapper, source, "parentFolderID", UUID.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) throws RequestExecutionException {
            // Nothing to do when the local copy already holds this revision or a newer one.
            if (isLocalRevisionCurrent(workspaceManager)) return;
            CloudWorkspaceManager2 store = workspaceManager.getStore();
            // The store state is read under the store's state lock, and the lock is released
            // before the download request runs.
            synchronized (store.getStateLock()) {
                CloudLocalDocumentState localDocumentState = store.getDocumentState(documentId);
                // Any tag other than NOT_FOUND means the store already tracks this id, so a second
                // download is skipped and only a log line is written.
                if (localDocumentState.tag != CloudLocalDocumentState.Tag.NOT_FOUND) {
                    Logs.fine("We already know about document " + documentId + " (we may have created it ourselves)");
                    return;
                }
            }
            // The request takes an array of URNs, so the single document id is wrapped in a
            // one-element array.
            workspaceManager.execute(new DownloadDocumentsRequest(ProgressListener.EMPTY, new URN[]{UrnUtilities.makeFromUuid(documentId)}));
        }

        @Override
        public String toString() {
            return "NewDocument{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", dateTime=" + dateTime +
                    '}';
        }
    }

    /**
     * Only partsChanged is required; the folder ids and the name stay null when the JSON omits
     * them or holds null.
     */
    public static class DocumentUpdated extends RevisionedDocumentEvent {
        public final UUID parentFolderId;
        public final UUID previousParentFolderId;
        public final boolean partsChanged;
        public final String name;

        public DocumentUpdated(UUID documentId, UUID parentFolderId, UUID previousParentFolderId, Long documentRevision, boolean partsChanged, String name, ZonedDateTime dateTime) {
            super(documentId, dateTime, documentRevision);
            this.parentFolderId = parentFolderId;
            this.previousParentFolderId = previousParentFolderId;
            this.partsChanged = partsChanged;
            this.name = name;
        }

        public DocumentUpdated(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = optionalValue(objectMapper, source, "parentFolderID", UUID.class);
            this.previousParentFolderId = optionalValue(objectMapper, source, "previousParentFolderID", UUID.class);
            this.name = optionalValue(objectMapper, source, "name", String.class);
            // requireValue rejects an absent key or a JSON null before the Boolean is unboxed into
            // the primitive field.
            this.partsChanged = requireValue(objectMapper, source, "partsChanged", Boolean.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) throws RequestExecutionException {
            // Every update kind is handled the same way: parts, name or folder changes all lead to
            // a re-download of the whole document when the local revision is behind.
            if (isLocalRevisionCurrent(workspaceManager)) return;
            workspaceManager.execute(new DownloadDocumentsRequest(ProgressListener.EMPTY, new URN[]{UrnUtilities.makeFromUuid(documentId)}));
        }

        @Override
        public String toString() {
            return "DocumentUpdated{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", previousParentFolderId=" + previousParentFolderId +
                    ", partsChanged=" + partsChanged +
                    ", name='" + name + '\'' +
                    ", timestamp=" + dateTime +
                    '}';
        }
    }

    /**
     * Deletion event; permanent is required, and parentFolderID is optional.
     */
    public static class DocumentDeleted extends RevisionedDocumentEvent {
        public final UUID parentFolderId;
        public final boolean permanent;

        public DocumentDeleted(UUID documentId, UUID parentFolderId, Long documentRevision, boolean permanent, ZonedDateTime timestamp) {
            super(documentId, timestamp, documentRevision);
            this.parentFolderId = parentFolderId;
            this.permanent = permanent;
        }

        public DocumentDeleted(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = optionalValue(objectMapper, source, "parentFolderID", UUID.class);
            this.permanent = requireValue(objectMapper, source, "permanent", Boolean.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) {
            // Permanent deletions are applied even when the local revision is current, but soft
            // deletions only when it is behind. For example, with permanent false, local revision
            // 7 and event revision 7, nothing happens; with permanent true the store is changed
            // regardless.
            if (permanent || !isLocalRevisionCurrent(workspaceManager)) {
                CloudWorkspaceManager2 store = workspaceManager.getStore();
                synchronized (store.getStateLock()) {
                    if (permanent) {
                        store.deleteDocument(documentId, true, taskQueue);
                    } else {
                        store.applySoftDeletionExpiry(Map.of(documentId.toString(), null), taskQueue);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "DocumentDeleted{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", permanent=" + permanent +
                    ", timestamp=" + dateTime +
                    '}';
        }
    }

    /**
     * Import-completed event; parentFolderID is optional.
     */
    public static class DocumentImported extends RevisionedDocumentEvent {
        public final UUID parentFolderId;

        public DocumentImported(UUID documentId, UUID parentFolderId, Long documentRevision, ZonedDateTime dateTime) {
            super(documentId, dateTime, documentRevision);
            this.parentFolderId = parentFolderId;
        }

        public DocumentImported(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = optionalValue(objectMapper, source, "parentFolderID", UUID.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) {
            // The revision check's only visible effect here is its log message when the local copy
            // is current; no store state is changed either way.
            if (isLocalRevisionCurrent(workspaceManager)) return;
        }

        @Override
        public String toString() {
            return "DocumentImported{";
        }
    }

    /**
     * Extends DocumentEvent directly rather than RevisionedDocumentEvent, so no revision check
     * exists for it. newAdditionalXmlRevision is required and is read as a primitive long.
     */
    public static class DocumentAdditionalXmlUpdated extends DocumentEvent {
        public final UUID parentFolderId;
        public final long newAdditionalXmlRevision;

        public DocumentAdditionalXmlUpdated(UUID documentId, UUID parentFolderId, long newAdditionalXmlRevision, ZonedDateTime dateTime) {
            super(documentId, dateTime);
            this.parentFolderId = parentFolderId;
            this.newAdditionalXmlRevision = newAdditionalXmlRevision;
        }

        public DocumentAdditionalXmlUpdated(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = optionalValue(objectMapper, source, "parentFolderID", UUID.class);
            this.newAdditionalXmlRevision = requireValue(objectMapper, source, "newAdditionalXmlRevision", long.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) {
            // Nothing to apply for additional XML changes.
        }

        @Override
        public String toString() {
            return "DocumentAdditionalXmlUpdated{" +
                    "documentId=" + documentId +
                    ", parentFolderId=" + parentFolderId +
                    ", newAdditionalXmlRevision=" + newAdditionalXmlRevision +
                    ", timestamp=" + dateTime +
                    '}';
        }
    }

    /**
     * Restoration event; parentFolderID is optional.
     */
    public static class DocumentRestored extends RevisionedDocumentEvent {
        public final UUID parentFolderId;

        public DocumentRestored(UUID id, UUID parentFolderId, Long documentRevision, ZonedDateTime dateTime) {
            super(id, dateTime, documentRevision);
            this.parentFolderId = parentFolderId;
        }

        public DocumentRestored(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
            super(objectMapper, source);
            this.parentFolderId = optionalValue(objectMapper, source, "parentFolderID", UUID.class);
        }

        @Override
        public void applyToWorkspace(CloudWorkspaceManager workspaceManager, TaskQueue taskQueue) throws RequestExecutionException {
            if (isLocalRevisionCurrent(workspaceManager)) return;
            // Restoring goes through applyDeletedFolders with an empty first list and this
            // document's id in the second list. FolderRestored calls the same method with the
            // lists the other way round.
            workspaceManager.getStore().applyDeletedFolders(List.of(), List.of(documentId), taskQueue);
        }
    }

    /**
     * hasNonNull is false both for an absent key and for an explicit JSON null, so both cases
     * throw. Unlike optionalValue, a null source is not checked and dereferencing it throws
     * NullPointerException.
     */
    private static <T> T requireValue(ObjectMapper objectMapper, JsonNode source, String key, Class<T> clazz) throws MissingJsonValue {
        if (!source.hasNonNull(key)) {
            throw new MissingJsonValue("Missing key in websocket event: " + key);
        }
        return objectMapper.convertValue(source.get(key), clazz);
    }

    /**
     * Package-private so RevisionedDocumentEvent can read documentRevision with it. Returns null
     * for a null source, a missing key or a JSON null, and otherwise converts the node to the
     * requested type.
     */
    static <T> T optionalValue(ObjectMapper objectMapper, JsonNode source, String key, Class<T> clazz) throws MissingJsonValue {
        if (source == null || !source.hasNonNull(key)) {
            return null;
        }
        return objectMapper.convertValue(source.get(key), clazz);
    }
}
