/*
 * Keeps a local mirror of one cloud workspace in step with server events. The mirror holds a tree
 * of folder services under rootService, a document count per folder, records keyed by label, and
 * per-document state held in a DocumentStore. Most public methods expect the caller to hold the
 * lock from getStateLock, which is checked by assertions. They change the maps and the store
 * straight away and put follow-up work, such as folder refreshes and applying sync data to
 * documents, into a RunnableGroup as named runnables, several of which take the lock again when
 * they run. Folder changes come through createFolder, updateFolder and updateFolderHierarchy,
 * while uploads, moves, creations, relocations and updates place documents through
 * updateDatabaseForDocument.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.ParentDescendantUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.DocumentStore;
import com.nordedex.plugins.cloud.context.CloudContext;
import com.nordedex.plugins.cloud.context.ProfileSession;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.ServiceKey;
import com.nordedex.plugins.cloud.primitives.CloudAwareDocument;
import com.nordedex.plugins.cloud.primitives.CloudDocumentInfo;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.CloudRecord;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderRecord;
import com.nordedex.plugins.cloud.workspace.model.FolderSnapshot;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
import com.nordedex.plugins.cloud.workspace.events.FolderEntries;
import com.nordedex.plugins.cloud.workspace.events.FolderId;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The maps here are plain HashMaps and rely on callers holding the lock from getStateLock, which
 * is a static object shared by every instance of this class.
 */
public final class CloudWorkspaceSync {
    // Root folder
    private final CloudWorkspaceService rootService;
    /**
     * Second lookup for folder services: findOrLoadService falls back to it, removeFolder removes
     * from it, and resolveFolderId reads its ids.
     */
    private final WorkspaceServiceIndex serviceIndex;
    /**
     * Root id passed to the constructor and kept apart from rootService.getId(); only
     * resolveFolderId compares against it, mapping a server parent equal to it onto getRootId().
     */
    private final UUID rootId;
    /**
     * Known folder services by id. Make sure operations on this object are guarded by obtaining the {@link #getStateLock()}.
     */
    private final Map<UUID, CloudWorkspaceService> servicesById = new HashMap<>();
    // Cache of entries by key
    private final Map<String, CloudRecord> entriesByKey = new HashMap<>();

    /**
     * Holds each document's local state (FOUND, NOT_FOUND, DELETED or UPLOADING) and the documents
     * themselves; it is created after the root is registered and closed by shutdown.
     */
    private final DocumentStore localDataManager;

    /**
     * Number of documents per folder
     */
    private final Map<UUID, Integer> documentCounts = new HashMap<>();

    /**
     * Documents which are about to be processed.
     */
    private final DocumentCache pendingChanges = new DocumentCache();
    /**
     * The context for this cloud workspace
     */
    private final CloudContext cloudContext;

    /**
     * Set once this sync has been shut down; stops further documents being queued.
     */
    private volatile boolean shutDown = false;

    /**
     * registerService asserts the lock, so the root is registered inside a synchronized block; the
     * root gets no entry in documentCounts here.
     */
    CloudWorkspaceSync(CloudWorkspaceService rootService, WorkspaceServiceIndex serviceIndex, UUID rootId, CloudContext cloudContext) {
        this.rootService = rootService;
        this.serviceIndex = serviceIndex;
        this.rootId = rootId;

        this.cloudContext = cloudContext;

        synchronized (getStateLock()) {
            registerService(rootService);
        }
        this.localDataManager = new DocumentStore(cloudContext);
    }

    /**
     * Reads only servicesById, never the index; a null id means the root, so findService(null)
     * returns the root service.
     */
    public Optional<CloudWorkspaceService> findService(@Nullable UUID id) {
        assertLockHeld();
        if(id == null) {
            return findService(getRootId());
        }
        return Optional.ofNullable(servicesById.get(id));
    }

    public Optional<CloudWorkspaceService> findOrLoadService(@Nullable UUID id) {
        assertLockHeld();
        // When servicesById has no entry, asks serviceIndex.findById; a service found that way is
        // returned without registerService being called here.
        return findService(id).or(() -> Optional.ofNullable(serviceIndex.findById(id)));
    }

    /**
     * A null count drops the entry, so countDocuments then reports the total as unknown. A
     * non-null count is stored only when the folder has none yet, because putIfAbsent keeps an
     * existing value: with 4 stored, updateDocumentCount(id, 9) leaves 4. Later changes go through
     * the merge calls in the document methods.
     */
    public void updateDocumentCount(UUID id, Integer count) {
        if(count == null) {
            documentCounts.remove(id);
        } else {
            documentCounts.putIfAbsent(id, count);
        }
    }

    /**
     * Sums counts over the folder and, when recursive, over all its descendants, using the list as
     * a stack. Any visited folder without a count makes the whole result null instead of a partial
     * sum: folder A with 3 and child B with 2 gives 5 recursively, but null if B has no entry, and
     * non-recursive gives 3. It also returns null for an unknown folder. findOrLoadService asserts
     * the lock, so callers need it here too.
     */
    public Integer countDocuments(UUID id, boolean recursive) {
        final var maybeFirst = findOrLoadService(id);
        if(maybeFirst.isEmpty()) {
            return null;
        }
        final var toProcess = new ArrayList<CloudWorkspaceService>(List.of(maybeFirst.get()));
        int result = 0;
        while (!toProcess.isEmpty()) {
            final var current = toProcess.remove(toProcess.size() - 1);
            if(recursive) {
                toProcess.addAll(current.getChildren());
            }
            final var count = documentCounts.get(current.getId());
            if(count == null) {
                return null;
            }
            result += count;
        }
        return result;
    }

    public CloudLocalDocumentState findLocalState(UUID id) {
        assertLockHeld();
        return localDataManager.getDocumentState(id);
    }

    public CloudLocalDocumentState getLocalStateByUrn(URN urn) {
        assertLockHeld();
        return localDataManager.getDocumentStateByUrn(urn);
    }

    /**
     * Collects unlocked documents whose database is one of the visited folder objects, walking
     * depth first when recursive. Documents whose database is the root service are never returned,
     * even for a recursive call on the root, which still visits the root's children. An unknown
     * folder gives an empty list.
     */
    public Collection<CloudAwareDocument> getDocumentsInFolder(UUID id, boolean recursive) {
        assertLockHeld();
        final var results = new ArrayList<CloudAwareDocument>();

        final var toProcess = new Stack<CloudWorkspaceService>();
        final var localDocuments = localDataManager.getAllDocuments();
        final var maybeFirst = findOrLoadService(id);
        if(maybeFirst.isEmpty()) {
            return List.of();
        }
        toProcess.push(maybeFirst.get());
        while (!toProcess.isEmpty()) {
            final var current = toProcess.pop();
            // Don't add documents in the root if the currently iterated folder is not the root folder
            if(!getRootService().equals(current)) {
                for (final var doc : localDocuments) {
                    // The comparison is by identity. A document placed in a hidden folder has its
                    // database set to the root by updateDatabaseForDocument, so it never matches
                    // the hidden folder here.
                    if (doc.document.getDatabase() == current && !doc.info.locked) {
                        results.add(doc);
                    }
                }
            }
            if (recursive) {
                toProcess.addAll(current.getChildren());
            }
        }
        return results;
    }

    /**
     * Register a service by its id.
     *
     * @param service The service to register
     */
    void registerService(CloudWorkspaceService service) {
        assertLockHeld();
        final var id = service.getId();
        // put replaces any service already stored under the same id.
        servicesById.put(id, service);
    }

    /**
     * Remove a folder and all of its descendents, along with their document counts.
     * The folder itself is also removed from its parent's list of children.
     * @param id     the id of the folder to remove
     */
    private void removeFolder(UUID id) {
        // Walks the subtree depth first, unregistering each folder from servicesById and
        // serviceIndex and dropping its count. It does nothing if the id is unknown both locally
        // and in the index, and documents pointing at removed folders are left as they are.
        final var toRemove = new Stack<CloudWorkspaceService>();
        final var firstOpt = findOrLoadService(id);
        if(firstOpt.isEmpty()) {
            return;
        }
        toRemove.push(firstOpt.get());
        int pos = 0;

        while (!toRemove.isEmpty()) {
            final var folder = toRemove.pop();
            final var parent = folder.getParent().orElse(null);
            // pos is 0 only for the starting folder, so only the subtree's top is cut from its
            // parent; its descendants keep their parent links and are unregistered in turn.
            if(pos == 0 && parent != null) {
                parent.removeChild(folder);
            }
            final var folderId = folder.getId();
            servicesById.remove(folderId);
            serviceIndex.removeService(folderId);
            documentCounts.remove(folderId);
            toRemove.addAll(folder.getChildren());
            pos++;
        }

    }

    /**
     * Copies each non-null field of the server's folder data onto the service and schedules the
     * matching refresh calls in the group. An update whose remoteUpdateTime is earlier than the
     * service's is treated as stale and ignored, while an equal time is applied again: with the
     * service at T, an update from before T returns at once and one from T or later proceeds.
     */
    private void refreshFolder(CloudWorkspaceService folderService, FolderDto folder, RunnableGroup group) {
        // Update the updated time
        if (folder.remoteUpdateTime.isBefore(folderService.getRemoteUpdateTime())) {
            return;
        }
        // The stored time moves forward before any field is copied, so older updates arriving
        // later are rejected even when this one carries no field changes.
        folderService.setRemoteUpdateTime(folder.remoteUpdateTime);

        // A local class holds the flags because the deferred lambda can capture only effectively
        // final variables; the lambda reads the flags when the group runs it, after every setter
        // below has finished.
        class RefreshFlags {
            boolean viewChanged = false;
            boolean sharedChanged = false;
            boolean contentChanged = false;
        }

        final var flags = new RefreshFlags();

        if (folder.folderName != null) {
            folderService.setName(folder.folderName);
            flags.contentChanged = true;
        }
        if (folder.color != null) {
            folderService.setColor(folder.color);
            flags.contentChanged = true;
        }
        if (folder.folderPermissions != null) {
            // Permissions are stored without setting any flag, so a change to permissions alone
            // schedules no refresh.
            folderService.setPermissions(folder.folderPermissions);
        }
        if (folder.shared != null) {
            folderService.setShared(folder.shared);
            flags.sharedChanged = true;
        }
        if (folder.viewDocumentDetails != null) {
            // Only the view flag depends on the setter's result; name, color and shared mark a
            // change whenever the field is present, even if the value is the same.
            flags.viewChanged |= folderService.setViewDocumentDetails(folder.viewDocumentDetails.value);
        }

        // One runnable is added even when no flag is set, and it then calls nothing.
        group.add("refreshFolder for " + folderService.getName(), () -> {
            if (flags.viewChanged) {
                folderService.refreshView();
            }
            if (flags.sharedChanged) {
                folderService.refreshShared();
            }
            if (flags.contentChanged) {
                folderService.refreshContent();
            }
        });
    }

    /// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// PUBLIC INTERFACE
    ///
    /// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // A shared lock that guards all operations on the state.
    private static final Object stateLock = new Object();

    /**
     * The lock is a static field, so every instance shares it; deferred runnables that touch the
     * store or apply syncs take it again themselves.
     */
    public Object getStateLock() {
        return stateLock;
    }

    /**
     * Comes from rootService, not from the rootId field; resolveFolderId uses the two differently.
     */
    public UUID getRootId() {
        return rootService.getId();
    }

    // FOLDER RELATED
    public CloudWorkspaceService createFolder(FolderDto folderDto, RunnableGroup group) {
        // Check if already present
        assertLockHeld();
        // Repeat calls with the same id have no further effect: a folder already in servicesById
        // is returned unchanged, and the new data is not applied to it.
        final var maybeService = findService(folderDto.folderId);
        if (maybeService.isPresent()) {
            Logs.info("Found existing folder: " + folderDto.folderId);
            return maybeService.get();
        }
        Logs.info("Creating new cloud workspace service for folder: " + folderDto.folderId);

        // Reads folderDto.viewDocumentDetails.value directly, so here the DTO must carry that
        // field, whereas refreshFolder accepts it being null.
        final var newService = CloudWorkspaceService.create(
                folderDto.folderId,
                rootService.getContext(),
                folderDto.remoteUpdateTime,
                folderDto.folderName,
                folderDto.folderPermissions,
                folderDto.viewDocumentDetails.value,
                folderDto.color,
                folderDto.shared
        );

        // The parent must already be in servicesById, because the index is not consulted; a null
        // parentId resolves to the root. Only then is the new service counted with 0 documents,
        // attached, registered and given a deferred initialize call. Otherwise the created service
        // is attached nowhere, and IllegalStateException is thrown after a warning.
        final var maybeParent = findService(folderDto.parentId);
        if (maybeParent.isPresent()) {
            final var parentService = maybeParent.get();
            documentCounts.put(newService.getId(), 0);
            parentService.addChild(newService);
            registerService(newService);
            group.add("new folder init", newService::initialize);
            Logs.info("Cloud: Created new folder " + newService.getName() + " under parentId=" + folderDto.parentId);
            return newService;
        }
        final var errorMessage = "Cloud: Could not create new folder '" + folderDto.folderName
                + "' because local workspace does not have an instance of its parent service (id=" + folderDto.parentId + ")";
        Logs.warning(errorMessage);

        throw new IllegalStateException("Workspace does not have an instance of the parent folder to create folder for" +
                " newFolderId=" + folderDto.folderId + ", parentFolderId=" + folderDto.parentId);
    }

    /**
     * The root cannot be removed. Any other id, known or not, goes to removeFolder, which ignores
     * unknown ids, and the info log is written either way.
     */
    public void deleteFolder(FolderId folderId) {
        assertLockHeld();
        if (folderId.id.equals(getRootId())) {
            throw new IllegalArgumentException("Cannot remove root folder");
        }
        removeFolder(folderId.id);

        Logs.info("Cloud: Deleted folder id: " + folderId.id);
    }

    // DOCUMENT RELATED
    // deleteDocument

    /**
     * Delete a document locally.
     *
     * @param documentId           id of the document to delete.
     * @param notifyMovedToTrash whether the document is deleted permanently
     * @param group              collects the operations to run after the document is deleted
     */
    public void deleteDocument(UUID documentId, boolean
            notifyMovedToTrash, RunnableGroup group) {
        Preconditions.checkNotNull(documentId);
        assertLockHeld();
        // Only a FOUND document is processed; a deletion that arrives while the document is still
        // uploading is logged and dropped, not queued.
        final var current = findLocalState(documentId);
        AnnotatedPluginDocument document = null;
        switch (current.tag) {
            case FOUND -> document = current.getDocument();
            case NOT_FOUND -> {
                Logs.warning("Cloud: Cannot process document deletion because it was not found locally. docId=" + documentId);
                return;
            }
            case DELETED -> {
                Logs.warning("Cloud: Cannot process document deletion because it was already deleted. docId=" + documentId);
                return;
            }
            case UPLOADING -> {
                Logs.warning("Cloud: Cannot process document deletion because it is still being uploaded. docId=" + documentId);
                return;
            }
        }
        final var finalizedDocument = document;
        if (notifyMovedToTrash) {
            ParentDescendantUtilities.addDeletedDocumentToIgnoreDuringLineageCleanUps(document);
        }
        final var databaseService = getCloudService(document);
        // A FOUND document is expected to sit in a cloud folder; with assertions off, this case
        // returns quietly and leaves the counts unchanged.
        if (databaseService == null) {
            assert false : "Document " + documentId + " was not part of a CloudWorkspaceService, was in " + document.getDatabase();
            return;
        }
        final var message = finalizedDocument.getName() + " (id=" + documentId + "), permanent=" + notifyMovedToTrash;
        if (CloudPreferences.isDebugLogging())
            Logs.info("Cloud: Processing document deletion for '" + message + "'");

        // The folder count drops by one now, under the caller's lock, and merge stores -1 if the
        // folder had no count. The service and store changes run later from the group.
        documentCounts.merge(databaseService.getId(), -1, Integer::sum);
        group.add("processDeleteDocument.finalizer", () -> {
            // This runs from the group, so each store call below takes the lock itself. The steps
            // run in a fixed order: removal from the folder, marking the document deleted,
            // clearing or changing its database, then dropping it from the store.
            databaseService.removeDocument(finalizedDocument, true);
            if (notifyMovedToTrash) {
                synchronized (getStateLock()) {
                    localDataManager.markDeleted(finalizedDocument);
                }
            }

            // When moved to trash the database is cleared; otherwise the document is moved to
            // databaseService.getDatabaseRoot().
            final WritableDatabaseService newDatabase = notifyMovedToTrash ? null : databaseService.getDatabaseRoot();
            finalizedDocument.setDatabase(newDatabase);
            logDatabaseChange(finalizedDocument, databaseService, newDatabase, "doRemoveDocument.setDatabase");

            if (notifyMovedToTrash) {
                synchronized (getStateLock()) {
                    localDataManager.removePermanentlyDeleted(finalizedDocument);
                }
            }

            if (CloudPreferences.isDebugLogging()) {
                if (databaseService.isHidden()) {
                    Logs.info("Cloud: Removed a local document from hidden folder. '" + message + "'");
                }
                else if (databaseService == rootService) {
                    Logs.info("Cloud: Removed a hidden local document from root folder. '" + message + "'");
                }
            }
        });

    }

    // saveDocument

    /**
     * Handle a change to the data of a document in the system.
     *
     * @param document         The {@link AnnotatedPluginDocument} which has been edited.
     * @param sync             the update to apply
     */
    public void saveDocument(AnnotatedPluginDocument document, DocumentSync sync, RunnableGroup group) {
        assertLockHeld();
        // A sync without a client changes only metadata, and the store must then already hold an
        // element provider for the document, or Preconditions throws NullPointerException. With a
        // client, the store takes the new provider through onUpdated. saveDocument never moves the
        // document or changes folder counts.
        final var metadataOnly = sync.client == null;
        if (metadataOnly) {
            localDataManager.updateMetadata(document, sync.applyUpdate);
            Preconditions.checkNotNull(localDataManager.getElementProvider(document));
        } else {
            localDataManager.onUpdated(document, sync.applyUpdate, sync.client);
        }

        // Applying the sync is deferred and takes the lock itself when the runnable runs.
        group.add("processSaveDocument", () -> {
            synchronized (getStateLock()) {
                sync.applyTo(document);
            }
        });

        // The store is expected to report FOUND after either update; this is checked only with
        // debug logging on and assertions enabled.
        if (CloudPreferences.isDebugLogging()) {
            final var newState = findLocalState(sync.applyUpdate.id);
            assert newState.tag == CloudLocalDocumentState.Tag.FOUND : newState.tag;
            Logs.info("Cloud: Saved document " + newState.getCloudDocument().describe() + " (metadataOnly=" + metadataOnly + ")");
        }
    }

    // moveDocument

    /**
     * Move a document from one place to another.
     *
     * @param target the target
     * @return true if the document ended up in a different database
     */
    public boolean moveDocument(SyncTarget target, RunnableGroup group) {
        // Returns false without changes when the document is not FOUND locally. The old database
        // is read before completeMove so it can be compared with the folder that
        // updateDatabaseForDocument picks, which is placed with onlyMetadata true and the target's
        // lock flag. Example: a target that resolves to the document's current folder object gives
        // the same service back and returns false.
        assertLockHeld();
        final var targetInfo = target.target;

        final var action = findLocalState(targetInfo.id);
        if (action.tag != CloudLocalDocumentState.Tag.FOUND) {
            Logs.warning("Cloud: Cannot move a document because the source document does not exist in local data manager (document '" + targetInfo.id + "' not found)");
            return false;
        }

        var document = action.getCloudDocument();
        final var oldDatabaseService = document.getDocument().getDatabase();
        localDataManager.completeMove(document, target);
        final var newDatabaseService = updateDatabaseForDocument(document.document, Map.of(), resolveFolderId(targetInfo), true, targetInfo.locked, group);
        return oldDatabaseService != newDatabaseService;
    }


    /**
     * Move a document which is currently in the given folder to the root folder.
     *
     * @param documentId  the id of the document to move.
     * @param folderId    the id of the folder the document must currently be in.
     * @param group       collects operations which are dependent on properties of the document.
     */
    public void relocateDocument(UUID documentId, UUID folderId, RunnableGroup group) {
        // Does nothing unless the document is FOUND and currently in the given folder, so a
        // document already moved elsewhere is left alone. The store gets a copy of the info built
        // with a null first argument and the same revisions, lock flag and document info. The
        // document is then placed in the root (null folder id) with onlyMetadata false and locked
        // false, so both folder counts change even for a locked document. The placement path
        // asserts the lock.
        Preconditions.checkNotNull(documentId);
        Preconditions.checkNotNull(folderId);
        Preconditions.checkNotNull(group);
        final var documentState = localDataManager.getDocumentState(documentId);
        if (documentState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        final var apd = documentState.getDocument();
        final var service = getCloudService(apd);
        if (service != null && service.getId().equals(folderId)) {
            final var oldInfo = documentState.getCloudDocument().info;

            final var updatedInfo = new CloudDocumentInfo(null, documentId, oldInfo.cloudRevision, oldInfo.localRevision,
                    oldInfo.locked, oldInfo.documentInfo);

            localDataManager.updateMetadata(apd, updatedInfo);
            updateDatabaseForDocument(apd, Map.of(), null, false, false, group);
        }
    }

    /**
     * Rebuilds the subtree rooted at originalService under targetParent from
     * CloudWorkspaceService.copy results, depth first. Each copy is registered in servicesById by
     * its id, and every child is detached from its original. Returns the copy of originalService.
     * The copies are not added to serviceIndex or given document counts here.
     */
    private CloudWorkspaceService copyFolderTree(CloudWorkspaceService targetParent, CloudWorkspaceService originalService) {
        final var toProcess = new Stack<Pair<CloudWorkspaceService, CloudWorkspaceService>>();
        toProcess.push(new Pair<>(targetParent, originalService));
        final var mappings = new HashMap<CloudWorkspaceService, CloudWorkspaceService>();
        while (!toProcess.isEmpty()) {
            final var current = toProcess.pop();
            final var parent = current.getItemA();
            final var original = current.getItemB();
            final var copy = CloudWorkspaceService.copy(original);
            mappings.put(original, copy);
            parent.addChild(copy);
            servicesById.put(copy.getId(), copy);

            for (CloudWorkspaceService child : original.getChildren()) {
                original.removeChild(child);
                toProcess.push(new Pair<>(copy, child));
            }
        }
        /*
            Point the local documents at the copied folders
         */
        for (final var elem : localDataManager.getAllDocuments()) {
            // Only documents whose database is one of the copied originals change. setDatabase is
            // called directly, so no counts or folder callbacks are touched.
            final var copy = mappings.get(elem.document.getDatabase());
            if (copy != null) {
                elem.document.setDatabase(copy);
            }
        }

        return mappings.get(originalService);
    }

    public CloudWorkspaceService updateFolder(FolderDto folderDto, RunnableGroup group) {
        assertLockHeld();
        final var oldService = findService(folderDto.folderId);

        final var parentServiceOld = oldService.flatMap(CloudWorkspaceService::getParent).orElse(null);

        // A null parentId resolves to the root. When the new parent is not registered, the update
        // is dropped and the old service, if any, is returned; the assertion expects this only
        // after shutdown.
        final var parentServiceNew = findService(folderDto.parentId).orElse(null);

        if (parentServiceNew == null) {
            assert shutDown : "Tried to process an updated folder (" + folderDto.folderId + ") pointing to a non-existent parent (" + folderDto.parentId + ")";
            return oldService.orElse(null);
        }

        // A folder not seen before is created, registered and attached to its parent. Unlike
        // createFolder, it gets no document count, so countDocuments returns null for it, and no
        // initialize call is scheduled.
        if (oldService.isEmpty()) {
            //i.e. this is a new folder
            final var newService = CloudWorkspaceService.create(
                    folderDto.folderId,
                    getRootService().getContext(),
                    folderDto.remoteUpdateTime,
                    folderDto.folderName,
                    folderDto.folderPermissions,
                    folderDto.viewDocumentDetails.value,
                    folderDto.color,
                    folderDto.shared
            );
            registerService(newService);
            parentServiceNew.addChild(newService);
            return newService;
        }

        // With the same parent, only the folder's fields change, through refreshFolder, which also
        // drops stale updates.
        if (parentServiceOld != null && Objects.equals(parentServiceOld.getId(), folderDto.parentId)) {
            // This is an existing folder without a parent change.
            refreshFolder(oldService.get(), folderDto, group);
            return oldService.orElse(null);
        }

        // The parent has changed: move the folder tree under the new parent
        if (parentServiceOld != null) {
            // A move unregisters the old subtree and cuts it from the old parent before
            // copyFolderTree rebuilds it under the new one; a folder with no parent is copied
            // without being removed first. The DTO's own fields are not applied on this path.
            removeFolder(oldService.get().getId());
        }

        // copyFolderTree registers the copies in servicesById again, but the counts and index
        // entries removed just above stay removed.
        return copyFolderTree(parentServiceNew, oldService.get());
    }

    /**
     * Reconciles the folder tree with a full snapshot in two passes. First, every folder reachable
     * from the root in the snapshot is created, refreshed or moved through updateFolder. Then
     * registered folders the snapshot did not list are removed, unless they changed after the
     * snapshot was taken.
     */
    public void updateFolderHierarchy(FolderSnapshot newSnapshot, RunnableGroup group) {
        assertLockHeld();

        //keep track of folders that the user has in their local index
        final var missingShares = new HashSet<>(servicesById.keySet());
        // The root never appears in the snapshot as a child, so it is taken out up front and can
        // never be removed below.
        missingShares.remove(getRootId());

        //update the ones the snapshot does know about
        final var toProcess = new Stack<CloudWorkspaceService>();
        toProcess.push(getRootService());

        while (!toProcess.isEmpty()) {
            CloudWorkspaceService currentParentFolderService = toProcess.pop();
            final var parentId = currentParentFolderService.getId();
            // Children are looked up by the parent's id. A folder is pushed for its own children
            // only when the snapshot has an entry keyed by its id, and the service pushed is the
            // one updateFolder returned, which after a move is the new copy.
            for (FolderDto folder : newSnapshot.foldersByParentId.get(parentId)) {
                final var folderId = folder.folderId;
                missingShares.remove(folderId);
                final var root = updateFolder(folder, group);
                // A null result means the parent was unknown, so this folder's children are not
                // walked; any of them already registered stay in missingShares.
                if (root == null) {
                    continue;
                }
                if (newSnapshot.foldersByParentId.containsKey(folderId)) {
                    //folder has children so enqueue it for another pass
                    toProcess.push(root);
                }
            }
        }

        //remove known folders missing from the snapshot unless they were updated after it

        for (final var id : missingShares) {
            // An id may already be gone because an earlier iteration removed it as a descendant;
            // such ids are skipped.
            final var oldService = findService(id);
            if (oldService.isEmpty()) {
                continue;
            }
            final var oldServiceResolved = oldService.get();
            // Removal happens when the folder's remote update time is at or before the snapshot
            // time. Example: with a snapshot at T, a folder last updated at T or earlier is
            // removed, while one updated after T is kept.
            if (!oldServiceResolved.getRemoteUpdateTime().isAfter(newSnapshot.snapshotTime)) {
                //folder is not newer than the snapshot
                oldServiceResolved.getParent().ifPresent(parent -> parent.removeChild(oldServiceResolved));
                removeFolder(id);
            }
        }

        if (CloudPreferences.isDebugLogging()) {
            Logs.info("Cloud: Folder poll updated hierarchy");
        }
    }

    public void setDocumentId(AnnotatedPluginDocument document, UUID newId) {
        assertLockHeld();
        localDataManager.registerDocument(document, newId);
    }

    // uploadInProgress

    /**
     * Mark an {@link AnnotatedPluginDocument} as uploaded
     *
     * @param sync the info to apply to the document once it has been added
     * @param viewCustomisations properties passed on to the folder when the document is added to it
     * @return the uploaded document
     */
    public CloudAwareDocument completeUpload(DocumentSync sync, Map<String, Object> viewCustomisations, RunnableGroup group) throws RequestExecutionException {
        // The document must be UPLOADING, which the assertion checks only when assertions are
        // enabled, and the sync must carry a client. The target folder comes from resolveFolderId.
        // If neither servicesById nor the index knows it, RequestExecutionException is thrown
        // before the store is touched.
        Preconditions.checkNotNull(sync);
        assertLockHeld();
        final var remoteId = resolveFolderId(sync.applyUpdate);
        Logs.info("Completed upload of " + sync.applyUpdate.id + " to " + sync.applyUpdate.parentIdOnServer + " prime parent id " + remoteId);

        if (findOrLoadService(remoteId).isEmpty()) {
            throw new RequestExecutionException("No local parent folder for document " + sync.applyUpdate.id, false);
        }

        final var current = localDataManager.getDocumentState(sync.applyUpdate.id);
        assert current.tag == CloudLocalDocumentState.Tag.UPLOADING : "Must not be called when the document has already been created, got " + current.tag;
        assert sync.client != null : "New documents must have an Element Provider";

        // onUploaded returns the stored document wrapper. Applying the sync is deferred under the
        // lock, and placement uses onlyMetadata true, so the view customisations reach
        // mutateFolderView for an unlocked document.
        final var cda = localDataManager.onUploaded(sync.applyUpdate, sync.client);
        group.add("registeredDocumentUploaded", () -> {
            synchronized (getStateLock()) {
                sync.applyTo(cda.document);
            }
        });
        updateDatabaseForDocument(cda.document, viewCustomisations, remoteId, true, sync.applyUpdate.locked, group);
        return cda;
    }

    // createDocument

    /**
     * Create a new {@link AnnotatedPluginDocument} and insert it to the index
     *
     * @param sync The update event which triggers this action
     * @return the added document or nothing if its parent folder is not known locally
     */
    private Optional<AnnotatedPluginDocument> createDocumentLocally(DocumentSync sync, boolean remote, RunnableGroup group) throws RemoteObjectCorrupted {
        // Expects no local state for the id. The store creates the document first; if the resolved
        // folder then turns out to be unknown, updateDatabaseForDocument returns null and this
        // returns empty, although the store already holds the document. The remote flag becomes
        // onlyMetadata during placement.
        assertLockHeld();
        final var id = sync.applyUpdate.id;
        final var current = localDataManager.getDocumentState(id);
        assert current.tag == CloudLocalDocumentState.Tag.NOT_FOUND : "Must not be called when the document has already been created got: " + current.tag;
        assert sync.client != null : "New documents must have an Element Provider";
        final var document = localDataManager.createDocument(sync, group);

        final var newFolderId = resolveFolderId(sync.applyUpdate);
        final var result = updateDatabaseForDocument(document, Map.of(), newFolderId, remote, sync.applyUpdate.locked, group);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(document);
    }

    // updateDocument


    /**
     * Update an existing {@link AnnotatedPluginDocument} and synchronise it
     *
     * @param sync the update to apply
     */
    public void updateDocument(DocumentSync sync, RunnableGroup group) {
        // Ignores ids that are not FOUND, including uploads in progress; otherwise it updates with
        // remote true, so placement runs with onlyMetadata true.
        assertLockHeld();
        final var current = localDataManager.getDocumentState(sync.applyUpdate.id);
        if (current.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        updateExisting(current.getCloudDocument(), sync, true, group);
    }

    /**
     * Records the sync in pendingChanges under the document's URN before anything else. It then
     * hands the new data and client to the store, places the document in the folder the sync
     * resolves to, and defers documentChanged plus applyTo under the lock. It returns what the
     * store's onUpdated returned, not the existing argument.
     */
    private CloudAwareDocument updateExisting(CloudAwareDocument existing, DocumentSync sync, boolean remote, RunnableGroup group) {
        assertLockHeld();
        Preconditions.checkNotNull(existing, "Must pass in an existing document");
        final var urn = new URN(existing.document.getURN());
        pendingChanges.addPending(urn, sync);

        final var document = existing.getDocument();
        final var current = localDataManager.getDocumentState(sync.applyUpdate.id);
        assert current.tag != CloudLocalDocumentState.Tag.DELETED;
        assert current.tag != CloudLocalDocumentState.Tag.NOT_FOUND;
        assert current.tag != CloudLocalDocumentState.Tag.UPLOADING;
        assert current.getDocument() == document : "Cloud document doesn't match local copy";
        assert sync.client != null : "Document updates must have an Element Provider";

        final var result = localDataManager.onUpdated(document, sync.applyUpdate, sync.client);
        updateDatabaseForDocument(document, Map.of(), resolveFolderId(sync.applyUpdate), remote, sync.applyUpdate.locked, group);
        group.add("processUpdateDocument", () -> {
            synchronized (getStateLock()) {
                document.documentChanged(sync.updater);
                sync.applyTo(document);
            }
        });
        return result;
    }

    /**
     * Moves a document to the folder with newFolderId, keeping documentCounts in step and queuing
     * folder-side work in the group. It returns the folder the document now belongs to, or null
     * when that folder is unknown both locally and in the index.
     */
    @Nullable
    private CloudWorkspaceService updateDatabaseForDocument(AnnotatedPluginDocument document, Map<String, Object> viewCustomisations, UUID newFolderId, boolean onlyMetadata, boolean locked, RunnableGroup group) {
        final UUID primeNewFolderId = Objects.requireNonNullElse(newFolderId, getRootId());
        final var oldService = getCloudService(document);
        final var oldFolderId = oldService == null ? null : oldService.getId();
        // The skip below needs both an unchanged folder id and the document's database being the
        // very object registered under that id; a document pointing at a different object with the
        // same id is placed again.
        final var noChange = Objects.equals(oldFolderId, primeNewFolderId);

        final var newService = servicesById.get(primeNewFolderId);
        final var documentName = document.getName() + " (urn=" + document.getURN() + ")";

        if (noChange && document.getDatabase() == newService) {
            if (CloudPreferences.isDebugLogging()) {
                Logs.info("Cloud: Skipped updating database for document " + documentName + " because it has not changed." +
                        " Currently: " + (document.getDatabase() == null ? "null" : document.getDatabase().getFullPath()));
            }
            return newService;
        }

        // For the old folder, unlocked documents lower its count now, and removal from the old
        // service is deferred. This happens before the new folder is looked up, so if that lookup
        // fails, the old count has already dropped and the removal still runs while the document
        // keeps its database.
        if (oldService != null) {
            if (!locked) {
                documentCounts.merge(oldFolderId, -1, Integer::sum);
            }
            group.add("updateDatabaseForDocument.removeDocumentFromOldFolder for " + oldService.getName(), () -> oldService.removeDocument(document, onlyMetadata));
        }
        // Unlike the servicesById.get above, this also asks the index.
        final var maybeNewService = findOrLoadService(primeNewFolderId);
        if (maybeNewService.isEmpty()) {
            Logs.warning("Cloud: Skipped updating database for document " + documentName + " because new parent folder is not known locally");
            return null;
        }
        final var newServiceResolved = maybeNewService.get();
        // Example: an unlocked document moving from A with 3 to B with 1 leaves A at 2 and B at 2,
        // while a locked one leaves both unchanged. merge inserts 1 when B has no count yet.
        if (!locked) {
            documentCounts.merge(primeNewFolderId, 1, Integer::sum);
        }

        // Documents in hidden folders get the root as their database, while the count above still
        // goes to the hidden folder's id.
        document.setDatabase(newServiceResolved.isHidden() ? getRootService() : newServiceResolved);

        logDatabaseChange(document, oldService, newServiceResolved, "doAddDocument.setDatabase");

        // The view is mutated only for unlocked documents when onlyMetadata is true; retrieve
        // callbacks fire for unlocked documents in visible folders regardless of onlyMetadata.
        if (!locked && onlyMetadata) {
            group.add("updateDatabaseForDocument.addDocumentToNewFolder.mutateFolderView for " + newServiceResolved.getName(), () -> newServiceResolved.mutateFolderView(document, viewCustomisations));
        }

        if (!locked && !newServiceResolved.isHidden()) {
            group.add("updateDatabaseForDocument.addDocumentToNewFolder.notifyRetrieveCallbacks for " + newServiceResolved.getName(), () -> newServiceResolved.notifyRetrieveCallbacks(document, viewCustomisations));
        }
        if (CloudPreferences.isDebugLogging()) {
            Logs.info("Cloud: Updated database for document " + documentName + " - oldFolderId=" + oldFolderId + ", newFolderId=" + primeNewFolderId + ")");
        }
        return newServiceResolved;
    }

    /**
     * Download a document, creating it locally if it doesn't exist yet.
     *
     * @param sync        Document sync
     */
    public Optional<AnnotatedPluginDocument> fetchDocument(DocumentSync sync, RunnableGroup group) throws RemoteObjectCorrupted {
        // Creates the document when it is missing, since remote is true, and passes false as
        // applyUpdate.
        return resolveDocument(sync, group, true, false);
    }

    /**
     * Never creates a missing document; it only updates a cached one whose cloud revision is
     * behind, and discards the result.
     */
    public void refreshDocument(DocumentSync sync, RunnableGroup group) throws RemoteObjectCorrupted {
        resolveDocument(sync, group, false, false);
    }

    /**
     * Decides from the local state. UPLOADING gives empty. FOUND with an older cloudRevision is
     * updated; otherwise the cached document is returned as is. Any other state creates the
     * document only when remote is true. Example: cached revision 4 with incoming 5 updates, while
     * 5 with 5 returns the cached copy. applyUpdate is passed on as the remote argument of
     * updateExisting and createDocumentLocally, where it becomes onlyMetadata; both of them assert
     * the lock.
     */
    private Optional<AnnotatedPluginDocument> resolveDocument(DocumentSync sync, RunnableGroup group, boolean remote, boolean applyUpdate) throws RemoteObjectCorrupted {

        final var id = sync.applyUpdate.id;
        final var current = localDataManager.getDocumentState(id);
        final var cached = current.tag == CloudLocalDocumentState.Tag.FOUND ? current.getCloudDocument() : null;
        final var alreadyCached = cached != null;
        final AnnotatedPluginDocument result;

        if (current.tag == CloudLocalDocumentState.Tag.UPLOADING) {
            // If current is uploading then we have nothing
            result = null;
        } else if (alreadyCached) {
            assert cached != null;
            assert sync != null;
            if (cached.info.cloudRevision < sync.applyUpdate.cloudRevision) {
                result = updateExisting(cached, sync, applyUpdate, group).document;
            } else {
                result = cached.document;
            }
        } else if (remote) {
            assert sync != null;
            result = createDocumentLocally(sync, applyUpdate, group).orElse(null);
        } else {
            result = null;
        }

        return Optional.ofNullable(result);
    }

    /**
     * After shutdown, documents are dropped silently; otherwise the document is cached in
     * pendingChanges under its id.
     */
    public void queueDocument(AnnotatedPluginDocument document, UUID documentId) {
        assertLockHeld();
        if(shutDown) {
            return;
        }
        pendingChanges.cacheDocument(document, documentId);
    }

    public void queueDocuments(List<AnnotatedPluginDocument> documents, RunnableGroup group) {
        assertLockHeld();
        if(shutDown) {
            return;
        }
        // After shutdown nothing reaches pendingChanges.release.
        pendingChanges.release(documents);
    }

    /**
     * Entries go to the service index, not to entriesByKey.
     */
    public void updateEntries(FolderEntries entries) {
        assertLockHeld();
        serviceIndex.addEntries(entries.entries);
    }

    /**
     * Log when setDatabase is called.
     *
     * @param document          the document which is changing
     * @param oldDatabaseService the old database service
     * @param newDatabaseService the new database service
     * @param caller            the caller who this method defers to
     */
    private void logDatabaseChange(AnnotatedPluginDocument document, DatabaseService oldDatabaseService, DatabaseService newDatabaseService, String caller) {
        // A null service is recorded as the text null. Each call opens a telemetry session named
        // by the caller with the action setDatabase, and records both folder paths and the
        // document's name and URN.
        final var oldFolderPath = oldDatabaseService != null ? oldDatabaseService.getFullPath() : "null";
        final var newFolderPath = newDatabaseService != null ? newDatabaseService.getFullPath() : "null";
        ProfileSession session = this.cloudContext.telemetry.startSession(caller, "setDatabase");
        session.put("Old database", oldFolderPath);
        session.put("New database", newFolderPath);
        session.put("Document Name", document.getName());
        session.put("Document URN", document.getURN().toString());
    }

    public Optional<CloudRecord> getEntryByKey(String key) {
        assertLockHeld();
        return Optional.ofNullable(entriesByKey.get(key));
    }

    public void putEntry(CloudRecord entry) {
        assertLockHeld();
        // Entries are keyed by label. Putting an entry again under a label is allowed only for the
        // same id, which the assertion checks when assertions are on.
        final var old = entriesByKey.put(entry.label, entry);
        assert old == null || old.id.equals(entry.id);
    }

    public void removeEntry(String key) {
        assertLockHeld();
        entriesByKey.remove(key);
    }

    private void assertLockHeld() {
        // Checks nothing when assertions are disabled, and Thread.holdsLock tests only the current
        // thread.
        assert Thread.holdsLock(getStateLock()) : "Must be called while holding the state lock";
    }

    /**
     * @return     the root folder of the workspace
     */
    public CloudWorkspaceService getRootService() {
        return this.rootService;
    }

    /**
     * Release resources associated with this sync and prevent further documents being queued.
     */
    public void shutdown() {
        // The flag and the store close change together under the lock, so a caller holding the
        // lock sees either the open store or the flag already set; because the flag is volatile,
        // isShutDown can read it without the lock.
        synchronized (getStateLock()) {
            this.shutDown = true;
            this.localDataManager.close();
        }
    }

    /**
     * @return true if this sync has been shut down.
     */
    public boolean isShutDown() {
        return shutDown;
    }

    /**
     * @return  documents which are about to be processed
     */
    public DocumentCache getPendingChanges() {
        return pendingChanges;
    }

    private UUID resolveFolderId(CloudDocumentInfo newInfo) {
        // Locked documents keep the server parent unchanged, which may be null. For unlocked ones,
        // the root is chosen when the server parent is among serviceIndex.getAllIds(), is null, or
        // equals the rootId field; any other parent id is returned unchanged. Example: an unlocked
        // document whose parentIdOnServer equals rootId gets getRootId(), the id of rootService.
        if (newInfo.locked) {
            // Locked documents stay in the folder given by the server
            return newInfo.parentIdOnServer;
        } else {
            final var ids = serviceIndex.getAllIds();
            final var isOrphan = ids.contains(newInfo.parentIdOnServer);

            if (isOrphan) {
                return getRootId();
            }

            if (newInfo.parentIdOnServer == null) {
                return getRootId();
            }

            // If a document is moved to the root, return the id of the current root
            if (newInfo.parentIdOnServer.equals(rootId)) {
                return getRootId();
            }
            return newInfo.parentIdOnServer;
        }
    }

    public @Nullable CloudWorkspaceService findServiceByKey(ServiceKey key) {
        assertLockHeld();
        // These lookups go to serviceIndex only, never to servicesById.
        return serviceIndex.findByKey(key);
    }

    public CloudWorkspaceService findServiceForFolder(FolderRecord folder) {
        assertLockHeld();
        return serviceIndex.findByRecord(folder);
    }

    public boolean hasFolders() {
        assertLockHeld();
        return serviceIndex.hasFolders();
    }

    @Nullable
    private static CloudWorkspaceService getCloudService(AnnotatedPluginDocument document) {
        final var db = document.getDatabase();
        if (!(db instanceof CloudWorkspaceService)) return null;
        return (CloudWorkspaceService) db;
    }

}
