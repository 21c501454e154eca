/*
 * Reconciles the local copy of a cloud folder with the server's listing of it. prepare collects
 * the IDs of local documents in the folder. syncDocuments streams the server's items for the
 * folder, filtered by deleted or non-deleted status, and turns each into an update resolution
 * while removing its ID from that set. Every ID left over becomes a delete resolution. Each
 * resolution goes through processItem to applySyncEntry, which fetches or refreshes the local
 * document and collects the synced ones, whose count applyResult stores. Last, the viewed folder
 * itself is fetched again, and subclasses can react per document through onDocumentSynced.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.Unlocker;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Keeps track of synchronization with the server.
 */
public class DocumentSyncRequest extends WorkspaceRequest {
    protected final CloudWorkspaceService workspaceService;
    /**
     * The UUID of the folder being viewed, or null.
     */
    private @Nullable UUID folderId;
    /**
     * Initially the IDs of the local documents in the folder. Those listed by the server get removed;
     * the remaining ones are resolved as deleted.
     */
    private Set<UUID> remoteDocumentIds;
    /**
     * Filled by applySyncEntry during the sync; its size becomes the folder count in
     * applySyncResult.
     */
    private final Collection<AnnotatedPluginDocument> syncedDocuments = new ArrayList<>();

    public DocumentSyncRequest(CloudWorkspaceService workspaceService, ProgressListener progressListener) {
        super(progressListener);
        this.workspaceService = workspaceService;
        // Read once at construction, so a later change of the viewed folder does not affect this
        // request.
        folderId = workspaceService.getFolderViewId();
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockFolderContents(false);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager localData) {
        Collection<DocumentRecord> localDocuments = localData.findDocumentsInFolder(workspaceService.getCloudFolderId(), false);
        // The folder count is set to null before the sync and to the synced total in
        // applySyncResult.
        localData.updateCount(workspaceService, null);
        this.remoteDocumentIds = new HashSet<>();
        for (DocumentRecord doc: localDocuments) {
            UUID id = doc.metadata.id;
            remoteDocumentIds.add(id);
        }
    }

    public @Nonnull Void syncDocuments(CloudWorkspaceClient client) throws RequestExecutionException {
        // Splits progress 90% for listing and resolving documents and 10% for refreshing the
        // folder.
        CompositeProgressListener progressListener = new CompositeProgressListener(getProgressListener(), 0.9f, 0.1f);
        progressListener.beginSubtask();
        final UUID cloudFolderId = workspaceService.getCloudFolderId();
        // Folders in the deleted-items area are listed for deleted items; any other folder for
        // non-deleted ones.
        DeletionStatusType targetType = workspaceService.isDeletedItemsRootOrChildFolder() ? DeletionStatusType.DELETED_ITEMS : DeletionStatusType.NON_DELETED_ITEMS;
        ItemStream remoteItems = client.listItemsByDeletionStatus(progressListener, cloudFolderId, targetType);
        while (remoteItems.hasNext(getCancelable())) {
            DocumentContext remote = (DocumentContext) remoteItems.next().getValue();
            // The document's ID is read from the context's folder field.
            UUID documentId = remote.folder.id;
            processResolution(new DocumentResolution(documentId, remote));
            // Example: local IDs {A, B, C} and a server listing of A and D give updates for A and
            // D, and leave B and C in the set to be resolved as deleted.
            remoteDocumentIds.remove(documentId);
        }

        // documents no longer listed by the server are resolved as deleted
        for (UUID removedId : remoteDocumentIds) {
            processResolution(new DocumentResolution(removedId, null));
        }

        progressListener.beginSubtask();
        // With no viewed folder, only the documents are synced.
        if(folderId != null) {
            syncFolder(client, folderId, progressListener);
        }

        return null;
    }

    /**
     * Fetches the folder item by its ID and passes it to findDocument under the workspace lock. If
     * the server reports the folder as not found, nothing happens.
     */
    private void syncFolder(CloudWorkspaceClient client, UUID folderId, ProgressListener progressListener) throws RequestExecutionException {
        try {
            ItemStream remoteFolder = client.getItemsByIds(progressListener, Set.of(folderId));
            if(remoteFolder.hasNext(getCancelable())) {
                DocumentContext folder = (DocumentContext) remoteFolder.next().getValue();
                runLocked((wldm, lock, callbacks) -> {
                    wldm.findDocument(folder, callbacks);
                });
            }
        } catch (DocumentNotFoundException e) {
            // the folder may no longer exist on the server
        }
    }

    /**
     * Stores the number of synced documents as the folder count and returns them; the Void result
     * carries nothing.
     */
    public @Nonnull Collection<AnnotatedPluginDocument> applySyncResult(WorkspaceLocalDataManager localData, Void result, CallbackRegistry callbacks) {
        localData.updateCount(workspaceService, syncedDocuments.size());
        return syncedDocuments;
    }

    /**
     * Either update a document from a loaded `DocumentDTO` or delete the local document if it is no longer in the folder or has been deleted.
     */
    protected void applySyncEntry(WorkspaceLocalDataManager localData, Unlocker unlocker, CallbackRegistry callbacks, DocumentResolution entry) throws RequestExecutionException {
        UUID documentId = entry.documentId;
        CloudLocalDocumentState localDocumentState = localData.getDocumentState(entry.documentId);
        switch (localDocumentState.tag) {
            case FOUND:
            case NOT_FOUND:
                // A null remote document means the server no longer lists it here, so local data
                // refreshes the document's folder against the current cloud folder.
                if (entry.remoteDocument == null) {
                    localData.refreshDocumentFolder(documentId, workspaceService.getCloudFolderId(), callbacks);
                } else {
                    // Only documents that getOrFetchDocument yields are counted and passed to
                    // onDocumentSynced.
                    Optional<AnnotatedPluginDocument> annotatedPluginDocument = localData.getOrFetchDocument(entry.remoteDocument, callbacks);
                    if (annotatedPluginDocument.isPresent()) {
                        syncedDocuments.add(annotatedPluginDocument.get());
                        onDocumentSynced(callbacks, annotatedPluginDocument.get());
                    }
                }
                return;
            // Documents still uploading or already deleted locally are left as they are.
            case UPLOADING:
            case DELETED:
                break;
            default:
                assert false : "Unhandled case : " + localDocumentState.tag;
                break;
        }
    }

    /**
     * Wraps processItem so that one failed resolution does not stop the loop. The failure is
     * logged, and with assertions on, anything other than cancellation fails the assert.
     */
    private void processResolution(DocumentResolution remote) {
        try {
            processItem(remote);
        } catch (RequestExecutionException e) {
            Logs.warning("Cloud: Document syncing cannot process resolution: " + remote);
            assert e instanceof RequestCancelledException : e;
        }
    }

    /**
     * Hook for subclasses, called once per synced document; it does nothing here.
     */
    protected void onDocumentSynced(CallbackRegistry callbacks, AnnotatedPluginDocument document) {}

    @Override
    protected void applyItem(WorkspaceLocalDataManager localData, Unlocker unlocker, CallbackRegistry callbacks, Object item) throws RequestExecutionException {
        applySyncEntry(localData, unlocker, callbacks, (DocumentResolution) item);
    }

    @Override
    @Nonnull
    public Object applyResult(WorkspaceLocalDataManager localData, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return applySyncResult(localData, (Void) result, callbacks);
    }

    @Override
    @Nonnull
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return syncDocuments(client);
    }

    /**
     * One server verdict for a document: update from remoteDocument, or delete when that is null.
     * A null documentId throws NullPointerException from Preconditions.
     */
    final static class DocumentResolution {
        public final UUID documentId;
        /**
         * Null if the document is to be removed locally.
         */
        public final @Nullable DocumentContext remoteDocument;

        private DocumentResolution(UUID documentId, @Nullable DocumentContext remoteDocument) {
            this.documentId = Preconditions.checkNotNull(documentId, "You must provide a documentId");
            this.remoteDocument = remoteDocument;
        }

        @Override
        public String toString() {
            return "DocumentResolution[" + (remoteDocument == null ? "DELETE" : "UPDATE") + ", docId='" + documentId + "]";
        }
    }
}
