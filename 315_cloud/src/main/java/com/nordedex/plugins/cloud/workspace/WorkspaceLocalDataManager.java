/*
 * Keeps the local model of a cloud workspace: a tree of CloudWorkspaceService folders reachable
 * from the root service, including a deleted-items trash root, plus per-folder document counts,
 * the state of every known document and registered access entries. Remote data arrives as folder
 * DTOs, tree snapshots and document contexts. The process, sync and update methods apply it while
 * the caller holds the shared state lock, and queue UI notifications and document mutations in a
 * CallbackRegistry to run later. Folders move by copying their subtree under the new parent and
 * removing the original, which is how trashing, restoring and reparenting work. After folder
 * moves, refreshAllDocuments re-places each found document, sending soft-deleted ones to the
 * trash; setRootService must be called before any tree walk.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.nucleus.SoftDeletionExpiry;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.ParentDescendantUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudDocumentCache;
import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.PerUserName;
import com.nordedex.plugins.cloud.database.softdelete.SoftDeleteHelper;
import com.nordedex.plugins.cloud.primitives.AccessEntry;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState.Tag;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.DocumentRecord2;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.nordedex.plugins.cloud.signposting.TimedEvent;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;
import com.nordedex.plugins.cloud.workspace.dto.ModificationTimes;
import com.nordedex.plugins.cloud.workspace.dto.UpdateRequest;
import com.nordedex.plugins.cloud.workspace.events.FolderStateEvent;
import com.nordedex.plugins.cloud.workspace.events.FoldersLoadedEvent;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the local data in the workspace - documents and all folder meta data.
 * All state should only be mutated, and callbacks should only be registered, while holding the document state lock
 */
public final class WorkspaceLocalDataManager {
    /**
     * Set once through setRootService; nearly every tree walk and lookup starts from this service,
     * so those methods rely on it being set first.
     */
    private CloudWorkspaceService rootService;
    /**
     * Registry of folder services by ID and key: a fallback when a folder is not in the local
     * tree, and its ID set feeds resolveParentId.
     */
    private final WorkspaceServiceRegistry workspaceCache;
    /**
     * Compared with a document's folder ID in resolveParentId, where a match maps the document to
     * the root folder.
     */
    private final UUID ownerId;
    /**
     * Access entries keyed by their id; findRegisteredItem also tries the same id with a "shared_"
     * prefix.
     */
    private final Map<String, AccessEntry> registeredItems = new HashMap<>();
    private final CloudDocumentCache documentStates;
    /**
     * Replaced as a whole by setKnownIds with an immutable copy rather than changed in place.
     */
    private Set<UUID> knownIds = new HashSet<>();
    /**
     * Per-service document counts; a service with no entry makes countItems return null for any
     * census that includes it.
     */
    private final CountByService folderCounter = new CountByService();
    /**
     * Holds queued document contexts by URN and cached document IDs; the queue methods stop
     * feeding it after shutdown.
     */
    private final DocumentCache pendingUpdates = new DocumentCache();
    private final SignpostingSetup signposter;
    /**
     * Volatile so isShutdown and the early returns can read it without the lock; it is written
     * only inside the lock in shutdown.
     */
    private volatile boolean shutdown = false;

    /**
     * The root service is not set here; setRootService must follow before any method that
     * dereferences rootService.
     */
    WorkspaceLocalDataManager(final WorkspaceServiceRegistry workspaceCache,
                              final UUID ownerId,
                              final SignpostingSetup signposter) {
        this.workspaceCache = workspaceCache;
        this.ownerId = ownerId;
        this.signposter = signposter;
        documentStates = new CloudDocumentCache();
    }

    /**
     * Sets the root service for this workspace.
     *
     * @param rootService The root workspace service to set
     * @throws IllegalStateException if a root service has already been set
     */
    public void setRootService(CloudWorkspaceService rootService) {
        // Only one assignment is allowed; passing null leaves the slot empty, so a later call can
        // still set it.
        if (this.rootService != null) {
            throw new IllegalStateException("WorkspaceLocalDataManager already had a root service set");
        }
        this.rootService = rootService;
    }

/**
 * Depth-first search from the root for the service whose cloud folder ID matches. The trash root
 * itself never matches, but its descendants are searched, so trashed folders are found. Returns
 * empty when no folder in the tree has the ID; the registry is not consulted.
 */
public Optional<CloudWorkspaceService> findService(@Nullable UUID folderId) {
        checkLockHeld();

        // A null ID stands for the root, so the search is retried once with the root's ID.
        if (folderId == null) {
            return findService(getRootId());
        }

        Stack<CloudWorkspaceService> children = new Stack<>();
        children.add(rootService);

        while (!children.isEmpty()) {
            CloudWorkspaceService child = children.pop();
            if (!child.isDeletedItemsRootFolder() && child.getCloudFolderId().equals(folderId)) {
                return Optional.of(child);
            }
            // Children are pushed onto a stack, so the last child of each folder is examined
            // first.
            children.addAll(child.getChildServices());
        }

        return Optional.empty();
    }

    /**
     * Collects IDs of all services in a stack.
     * @return A list of UUIDs representing the IDs of all services in the stack
     */
    private List<UUID> collectServiceIds() {
        // Same depth-first walk as findService: the trash root's own ID is left out, while every
        // folder beneath it is included.
        checkLockHeld();

        List<UUID> serviceIds = new ArrayList<>();
        Stack<CloudWorkspaceService> services = new Stack<>();
        services.add(rootService);
        while (!services.isEmpty()) {
            CloudWorkspaceService curServ = services.pop();
            if (!curServ.isDeletedItemsRootFolder()) {
                serviceIds.add(curServ.getCloudFolderId());
            }
            services.addAll(curServ.getChildServices());
        }
        return serviceIds;
    }

    /**
     * Pre-order depth-first visit that hands each service to the consumer with its depth, the root
     * being 0 and its children 1. Unlike findService, the trash root is passed to the consumer as
     * well. Because children are pushed onto a stack, the last child of each folder is visited
     * first. No lock check happens here.
     */
    public void walkServices(Consumer<Pair<CloudWorkspaceService, Integer>> consumer) {
        Stack<Pair<CloudWorkspaceService, Integer>> toVisit = new Stack<>();
        toVisit.add(new Pair<>(rootService, 0));
        while (!toVisit.isEmpty()) {
            Pair<CloudWorkspaceService, Integer> pair = toVisit.pop();
            CloudWorkspaceService curServ = pair.getItemA();
            int level = pair.getItemB();
            consumer.accept(pair);
            curServ.getChildServices().forEach(cs -> toVisit.push(new Pair<>(cs, level + 1)));
        }
    }

    /**
     * Looks in the local tree first and falls back to the registry, so it can return a service
     * that is registered but not attached to the tree.
     */
    public Optional<CloudWorkspaceService> findOrFetchService(@Nullable UUID folderId) {
        checkLockHeld();
        @Nullable CloudWorkspaceService serviceObject = findService(folderId).orElse(null);
        if (serviceObject == null) {
            serviceObject = workspaceCache.getServiceById(folderId);
        }

        return Optional.ofNullable(serviceObject);
    }

    /**
     * A null count removes the entry, which later makes countItems report unknown (null) instead
     * of zero.
     */
    public void updateCount(CloudWorkspaceService service, Integer count) {
        if (count == null) {
            folderCounter.removeCount(service);
        } else {
            folderCounter.setCount(service, count);
        }
    }

    /**
     * Adds up stored counts for the service and, when recursive, for every descendant reached
     * through getVisibleChildren. Example: a folder counting 3 with one visible child counting 2
     * gives 5 recursively and 3 otherwise; if the child has no count, the recursive result is
     * null. An unknown service also gives null.
     */
    public @Nullable Integer countItems(@Nullable UUID serviceId, boolean collectionRecursive) {
        CloudWorkspaceService service = findOrFetchService(serviceId).orElse(null);
        if (service == null) return null;
        ArrayList<CloudWorkspaceService> toCensus = new ArrayList<>(List.of(service));
        int total = 0;
        while (!toCensus.isEmpty()) {
            CloudWorkspaceService s = toCensus.remove(toCensus.size() - 1);
            if (collectionRecursive) {
                toCensus.addAll(s.getVisibleChildren());
            }
            Integer count = folderCounter.getCount(s);
            if (count == null) return null;
            total += count;
        }
        return total;
    }

    @Nonnull
    public CloudLocalDocumentState getDocumentState(UUID documentId) {
        // Returns a state object even for IDs that are not known; callers branch on its tag.
        checkLockHeld();
        return documentStates.getStateById(documentId);
    }

    public CloudLocalDocumentState getDocumentStateByUrn(URN documentUrn) {
        checkLockHeld();
        return documentStates.getStateByUrn(documentUrn);
    }

/**
 * Collects documents whose database is exactly this service object (identity, not equality) and
 * whose metadata is not hidden, walking visible children when recursive. Documents held directly
 * by the root service are never returned, even when the root is the starting folder. An unknown
 * folder gives an empty list. Each folder visited rescans every found document.
 */
public Collection<DocumentRecord> findDocumentsInFolder(UUID folderId, boolean recursive) {
        checkLockHeld();

        List<DocumentRecord> result = new ArrayList<>();
        Stack<CloudWorkspaceService> queue = new Stack<>();
        Collection<DocumentRecord> foundDocuments = documentStates.getFoundDocuments();

        Optional<CloudWorkspaceService> serviceOpt = findOrFetchService(folderId);
        if (serviceOpt.isEmpty()) return List.of();

        queue.push(serviceOpt.get());

        while (!queue.isEmpty()) {
            CloudWorkspaceService service = queue.pop();

            if (!getRootService().equals(service)) {
                for (DocumentRecord found : foundDocuments) {
                    if (found.document.getDatabase() == service && !found.metadata.hidden) {
                        result.add(found);
                    }
                }
            }

            if (recursive) {
                queue.addAll(service.getVisibleChildren());
            }
        }

        return result;
    }

/**
 * Detaches a folder from its containing folder, then unregisters it and every descendant from the
 * registry and from the counts. Document records are not touched. An unknown ID does nothing. No
 * lock assertion here, but findOrFetchService asserts it.
 */
public void removeFolder(UUID folderId) {
        Stack<CloudWorkspaceService> toUnregister = new Stack<>();
        Optional<CloudWorkspaceService> serviceOpt = findOrFetchService(folderId);
        if (serviceOpt.isEmpty()) return;

        CloudWorkspaceService service = serviceOpt.get();
        toUnregister.push(serviceOpt.get());

        // The containing folder is searched from the root; if that fails, the service's own parent
        // is used, and a parent that is not a CloudWorkspaceService ends the method before
        // anything is unregistered.
        CloudWorkspaceService containingFolder = this.rootService.findContainingFolder(service);
        if (containingFolder == null) {
            GeneiousService parent = service.getParentService();

           if (!(parent instanceof CloudWorkspaceService)) {
                return;
           } else {
               containingFolder = (CloudWorkspaceService) parent;
           }
        }
        containingFolder.removeChild(service);

        while (!toUnregister.isEmpty()) {
            CloudWorkspaceService toRemove = toUnregister.pop();
            UUID id = toRemove.getCloudFolderId();

            workspaceCache.removeService(id);
            folderCounter.removeCount(toRemove);
            // Children are read from each removed service, so the whole subtree is unregistered,
            // not only the top folder.
            toUnregister.addAll(toRemove.getChildServices());
        }
    }

    /**
     * Applies the non-null fields of a folder DTO to an existing service. Nothing happens after
     * shutdown or when the DTO is older than the service's discovery time. Example: with discovery
     * at t=10, a DTO from t=9 is dropped, while one from t=10 or t=11 is applied and becomes the
     * new discovery time.
     */
    private void refreshFolder(CloudWorkspaceService service, FolderDTO folderDto, CallbackRegistry callbacks) {
        if (shutdown) return;

        if (folderDto.remoteUpdateTime.isBefore(service.getDiscoveryTime())) return;

        service.setDiscoveryTime(folderDto.remoteUpdateTime);

        // Mutable flags in a local class because the deferred callback can only capture
        // effectively final variables, and it needs to know what changed.
        class FolderChanges {
            boolean contentsChanged = false;
            boolean iconsChanged = false;
            boolean labelChanged = false;
        }

        FolderChanges changes = new FolderChanges();
        if (folderDto.name != null) {
            service.setFolderName(new FolderName(folderDto.name));
            changes.labelChanged = true;
        }
        if (folderDto.color != null) {
            service.setColorValue(folderDto.color);
            changes.labelChanged = true;
        }
        // Permissions are stored but fire no event of their own.
        if (folderDto.permissions != null) {
            service.setPermissions(folderDto.permissions);
        }

        if (folderDto.shared != null) {
            service.setShared(folderDto.shared);
            changes.iconsChanged = true;
        }

        if (folderDto.documentDetails != null) {
            // updateContents reports whether anything changed, and |= keeps an earlier true.
            changes.contentsChanged |= service.updateContents(folderDto.documentDetails.contents);
        }

        // Events are deferred to the registry instead of fired during the mutation, and only the
        // kinds that changed are fired.
        callbacks.register("refreshFolder for " + service.describe(), () -> {
            if (changes.contentsChanged) {
                service.fireBrowsableContentsChanged();
            }
            if (changes.iconsChanged) {
                service.fireIconsChanged();
            }
            if (changes.labelChanged) {
                service.fireTreeLabelChanged();
            }
        });
    }

    /**
     * Static, so a single lock object is shared by every manager instance in the process; the lock
     * assertions and the finalizers' synchronized blocks all use it.
     */
    private static final Object stateLock = new Object();

    /**
     * Returns the lock that should be used when accessing and mutating the document or folder state.
     */
    public Object getStateLock() {
        return stateLock;
    }

    // -------- Folders --------

    public UUID getRootId() {
        // Throws NullPointerException if called before setRootService.
        return rootService.getCloudFolderId();
    }

    /**
     * Returns an existing service with the DTO's ID unchanged, without applying the DTO's fields.
     * The parent must already be in the local tree, not only in the registry; otherwise a warning
     * is logged and IllegalStateException is thrown. A new folder gets a name deduplicated against
     * its siblings, a zero count, and a deferred waitForChildren call.
     */
    public CloudWorkspaceService createFolder(FolderDTO newFolderDto, CallbackRegistry callbacks) {
        checkLockHeld();

        Optional<CloudWorkspaceService> folderServiceOpt = findService(newFolderDto.id);
        if (folderServiceOpt.isPresent()) {
            Logs.info("Found existing folder: " + newFolderDto.id);
            return folderServiceOpt.get();
        } else {
            Logs.info("Creating new cloud workspace service for folder: " + newFolderDto.id);
        }

        Optional<CloudWorkspaceService> parentServiceOpt = findService(newFolderDto.parentId);
        if (parentServiceOpt.isEmpty()) {
            Logs.warning("Cloud: Could not create new folder '" + newFolderDto.name + "' because local workspace does not have an instance of its parent service (id=" + newFolderDto.parentId + ")");
            throw new IllegalStateException("Workspace does not have an instance of the parent folder to create folder for newFolderId=" + newFolderDto.id + ", parentFolderId=" + newFolderDto.parentId);
        }
        CloudWorkspaceService parentService = parentServiceOpt.get();
        // Example: with a sibling already called "Data", a new "Data" gets FolderName("Data",
        // "Data (1)"); with no clash the display name is null.
        FolderName name = buildFolderName(newFolderDto.name, parentService);

        CloudWorkspaceService newService = CloudWorkspaceService.create(newFolderDto.id, newFolderDto.parentId, rootService.getWorkspace(),
                newFolderDto.remoteUpdateTime, name, newFolderDto.permissions, newFolderDto.documentDetails.contents,
                newFolderDto.color, newFolderDto.shared);
        // A zero count lets countItems return a number for the new folder instead of null.
        folderCounter.setCount(newService, 0);
        parentService.addChild(newService);
        callbacks.register("new folder init", newService::waitForChildren);

        Logs.info("Cloud: Created new folder " + newService.describe() + " under parentId=" + newFolderDto.parentId);
        return newService;
    }

    public void onFolderDeleted(FolderStateEvent fsEvent) {
        checkLockHeld();

        // The root folder is refused with a warning; any other ID is removed with its subtree, and
        // the deleted flag is only logged.
        if (fsEvent.folderId.equals(getRootId())) {
            Logs.warning("Should not be trying to remove the root folder");
            return;
        }

        removeFolder(fsEvent.folderId);
        Logs.info("Cloud: Deleted folder id: " + fsEvent.folderId + " permanent=" + fsEvent.deleted);
    }

    /**
     * Moves a folder into the trash: its documents are marked soft-deleted, its tree is copied
     * under the trash, other trash folders are reattached, and every document is re-placed.
     * Unknown or already-trashed folders are left alone. No lock assertion here, but findService
     * asserts it.
     */
    public void purgeFolder(UUID folderId, CallbackRegistry callbacks) {
        CloudWorkspaceService folder = findService(folderId).orElse(null);
        if (folder == null) {
            Logs.warning("Didn't expect the folder service for the folder ID we just deleted to become null! Possibly it was already permanently deleted.");
            return;
        }
        if (isInTrash(folder)) {
            return;
        }

        // The match is by unique-ID prefix, so documents are marked before the folder tree is
        // copied.
        setDocumentsDeleted(folder, true);

        // Move the folder before reparenting orphans
        CloudWorkspaceService parentService = rootService.findDirectChild(folder);
        // A null result is treated as an error; the message says hidden folders are not expected
        // here.
        if (parentService == null) {
            throw new IllegalStateException("Parent service for folder " + folderId + " was null unexpectedly. " +
                    "Note that this method should not be called on hidden folders.");
        }
        // With the flag set to true, resolveParentService returns the trash root unless the parent
        // is already inside the trash.
        CloudWorkspaceService deletedItemsFolderService = resolveParentService(folderId, parentService.getCloudFolderId(), true);
        // The copy replaces the variable so that reparentOrphans compares against the new folder,
        // not the removed original.
        deletedItemsFolderService = copyFolderTree(deletedItemsFolderService, folder);

        reparentOrphans(deletedItemsFolderService);
        // Documents are re-placed only after all folder moves, so they follow the copied folders.
        refreshAllDocuments(callbacks);
    }

    /**
     * Takes each listed folder out of the trash, then clears the soft-delete flag of documents
     * whose IDs are in the second set, then re-places all documents. An unknown folder ID aborts
     * with RefreshNeededException, possibly after earlier folders in the set have already been
     * moved.
     */
    public void refreshDeletedFolders(Set<UUID> deletedFolders, Set<UUID> deletedDocumentFolders,
            CallbackRegistry callbacks) throws RefreshNeededException {
        for (UUID folderId : deletedFolders) {
            CloudWorkspaceService service = findService(folderId).orElse(null);
            if (service == null) {
                // the folder is not known locally, so a full refresh is needed
                throw new RefreshNeededException();
            }
            // Folders that are not under the trash are skipped; only trashed ones are moved out.
            if (SoftDeleteHelper.isChildOfDeletedItems((CloudWorkspaceService) rootService.getDeletedItemsRootService(), service)) {
                removeFromTrash(service);
            }
        }

        for (DocumentRecord document : documentStates.getFoundDocuments()) {
            // The second set is matched against document IDs; matching documents also lose their
            // expiry field in updateDocumentSoftDelete.
            if (deletedDocumentFolders.contains(document.metadata.documentId)) {
                updateDocumentSoftDelete(document, false);
            }
        }
        refreshAllDocuments(callbacks);
    }

    /**
     * Changes every found document whose database unique ID begins with the given folder's unique
     * ID; documents with no database are skipped.
     */
    public void setDocumentsDeleted(CloudWorkspaceService parent, boolean deleted) {
        for (DocumentRecord document : documentStates.getFoundDocuments()) {
            DatabaseService database = document.document.getDatabase();
            if (database == null) continue;
            if (database.getUniqueID().startsWith(parent.getUniqueID())) {
                updateDocumentSoftDelete(document, deleted);
            }
        }
    }

    /**
     * Re-places every found document according to its folder ID and soft-delete flag; used after
     * folder moves so documents follow the copies.
     */
    public void refreshAllDocuments(CallbackRegistry callbacks) {
        for (DocumentRecord document : documentStates.getFoundDocuments()) {
            this.moveDocumentToFolder(document, callbacks);
        }
    }

    /**
     * Chooses where a document belongs. If its recorded folder is inside the trash, it stays in
     * that folder and is marked soft-deleted. Otherwise it goes to the trash root when
     * soft-deleted, or to its folder. Example: a soft-deleted document whose folder is active
     * moves to the trash root. A document whose folder is not in the local tree is left as it is.
     */
    private void moveDocumentToFolder(DocumentRecord document, CallbackRegistry callbacks) {
        CloudWorkspaceService trashService = (CloudWorkspaceService) rootService.getDeletedItemsRootService();

        Optional<CloudWorkspaceService> parentRef = findService(document.metadata.folderId);
        if (parentRef.isPresent()) {
            CloudWorkspaceService parent = parentRef.get();

            CloudWorkspaceService newFolder;
            if (isInTrash(parent)) {
                newFolder = parent;
                updateDocumentSoftDelete(document, true);
            } else {
                // soft-deleted documents go to the trash root
                if (document.metadata.softDeleted) {
                    newFolder = trashService;
                } else {
                    newFolder = parent;
                }
            }
            // move the document to the new folder
            CloudWorkspaceService oldFolder = (CloudWorkspaceService) document.document.getDatabase();
            // Compared by identity; the move updates counts and does not add folder-view
            // properties.
            if (newFolder != oldFolder) {
                applyDatabaseChange(document.document, Map.of(), oldFolder, newFolder, false, false, callbacks);
            }
        }
    }

    /**
     * After a folder lands in the trash, every other direct child of the trash root is offered to
     * the new copy's findSiblingFolder, and when that returns a folder the candidate's tree is
     * copied under it.
     */
    private void reparentOrphans(CloudWorkspaceService deletedItemsFolderService) {
        CloudWorkspaceService deletedItemsRootService = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        List<CloudWorkspaceService> orphans = deletedItemsRootService.getChildServices().stream()
                // Don't process the subfolder itself
                .filter(n -> !n.getCloudFolderId().equals(deletedItemsFolderService.getCloudFolderId()))
                // a local list is needed to prevent a ConcurrentModificationException
                .collect(Collectors.toList());
        for (CloudWorkspaceService candidate : orphans) {
            CloudWorkspaceService siblingFolder =  deletedItemsFolderService.findSiblingFolder(candidate);

            if (siblingFolder != null) {
                copyFolderTree(siblingFolder, candidate);
            }
        }
    }

    public void processDeleteDocument(UUID docId, boolean permanent, CallbackRegistry callbacks) {
        Preconditions.checkNotNull(docId);
        checkLockHeld();

        // Only FOUND proceeds: NOT_FOUND and UPLOADING log a warning, and DELETED returns silently
        // because the deletion was already applied.
        CloudLocalDocumentState state = getDocumentState(docId);

        AnnotatedPluginDocument toDelete = null;
        switch (state.tag) {
            case FOUND:
                toDelete = state.getDocument();
                break;
            case NOT_FOUND:
                Logs.warning("Cloud: Cannot process document deletion because it was not found locally. docId=" + docId);
                return;
            case DELETED:
                return;
            case UPLOADING:
                Logs.warning("Cloud: Cannot process document deletion because it is still being uploaded. docId=" + docId);
                return;
        }

        // The switch assigns toDelete, so it is not effectively final; this copy lets the deferred
        // lambda capture it.
        AnnotatedPluginDocument toDelete2 = toDelete;
        if (permanent) {
            // permanently deleted documents are ignored during lineage clean-ups
            ParentDescendantUtilities.addDeletedDocumentToIgnoreDuringLineageCleanUps(toDelete2);
        }

        CloudWorkspaceService workspaceService = getDocumentFolder(toDelete2);
        if (workspaceService == null) {
            // A document outside any cloud folder fails the assertion when assertions are on and
            // returns silently otherwise.
            assert false : "Document " + docId + " was not part of a CloudWorkspaceService, was in " + toDelete2.getDatabase();
            return;
        }

        // The count drops by one now; the finalizer does not change counts again.
        folderCounter.mergeCount(workspaceService, -1, Integer::sum);

        // The finalizer takes the state lock itself around cache changes. For permanent deletion
        // it checks for DELETED first, so a second finalizer for the same document stops before
        // repeating the removal.
        callbacks.register("processDeleteDocument.finalizer", () -> {
            if (permanent) {
                synchronized (getStateLock()) {
                    CloudLocalDocumentState currentState = documentStates.getStateById(docId);
                    if (currentState.tag == Tag.DELETED) {
                        return;
                    }
                    documentStates.markRemoved(toDelete2);
                }
            }
            // onDocumentSaved receives true for every document class except FolderViewDocument and
            // its subclasses.
            workspaceService.onDocumentSaved(toDelete2, !FolderViewDocument.class.isAssignableFrom(toDelete2.getDocumentClass()));
            // Soft deletion points the document at the folder's database root; permanent deletion
            // clears its database.
            WritableDatabaseService oldDatabase = permanent ? null : workspaceService.getDatabaseRoot();
            toDelete2.setDatabase(oldDatabase);
            logDatabaseChange(toDelete2, workspaceService, oldDatabase, "doRemoveDocument.setDatabase");
            if (permanent) {
                synchronized (getStateLock()) {
                    documentStates.permanentlyDelete(toDelete2);
                }
            }
        });
    }

    /**
     * Apply the saved state of an existing document
     * @param document the saved document
     * @param context the context describing the saved document
     * @param callbacks the callback registry to register and finalize any callbacks
     */
    public void processSaveDocument(AnnotatedPluginDocument document, DocumentContext context, CallbackRegistry callbacks) {
        checkLockHeld();

        // With no client folder only the metadata is updated, and the document must already have
        // an element provider or checkNotNull throws NullPointerException. With one, the record is
        // updated from both values.
        if (context.clientFolder == null) {
            documentStates.updateMetadata(document, context.folder);
            Preconditions.checkNotNull(documentStates.getElementProvider(document));
        } else {
            documentStates.documentUpdated(document, context.folder, context.clientFolder);
        }

        // Applying the context to the document is deferred, and it takes the state lock when it
        // runs.
        callbacks.register("processSaveDocument", () -> {
            synchronized (getStateLock()) {
                context.applyUpdate(document);
            }
        });
    }

    /**
     * Move an existing document to a new location
     * @param updateRequest the request describing the moved document
     * @param callbacks the callback registry to register and finalize any callbacks
     */
    public void processMoveDocument(UpdateRequest updateRequest, CallbackRegistry callbacks) {
        checkLockHeld();
        // A request with no folder record changes nothing.
        DocumentRecord2 folder = updateRequest.folder;
        if (folder == null) return;
        CloudLocalDocumentState state = getDocumentState(folder.documentId);
        // The FOUND check is only an assertion, so it is enforced only when assertions are on.
        assert state.tag == Tag.FOUND : "Cloud: Cannot move a document because the source document does not exist in local data manager (document '" + folder.documentId + "' not found)";
        DocumentRecord doc = state.getRecord();

        // Restores a soft-deleted document first, which also clears its expiry field, when the
        // request says it is no longer deleted.
        if (doc.metadata.softDeleted && !updateRequest.folder.softDeleted) {
            doc = updateDocumentSoftDelete(doc, false);
        }

        documentStates.applyMoveResult(doc, updateRequest);
        // addToLibrary is true, and the hidden flag is passed as skipUpdateCounts, so moves of
        // hidden documents leave the counts alone.
        updateDatabaseForDocument(doc.document, Map.of(), resolveParentId(folder),
                true, folder.hidden, callbacks, folder.softDeleted);
    }

    /**
     * Explicitly refresh the effective parent folder ID for a single locally-known document.
     */
public void refreshDocumentFolder(UUID documentId, UUID folderId, CallbackRegistry callbacks) {
        // Acts only when the document is FOUND and sits in the given folder; otherwise nothing
        // happens. The rebuilt metadata keeps the version, known version, hidden flag, cloud
        // document and soft-delete flag, and its first field is null. The null folder passed on
        // resolves to the root ID in updateDatabaseForDocument, so the document is re-placed under
        // the root, or under the trash root when soft-deleted.
        Preconditions.checkNotNull(documentId);
        Preconditions.checkNotNull(folderId);
        Preconditions.checkNotNull(callbacks);

        CloudLocalDocumentState state = documentStates.getStateById(documentId);
        if (state.tag != Tag.FOUND) {
            return;
        }

        AnnotatedPluginDocument document = state.getDocument();
        CloudWorkspaceService currentFolder = getDocumentFolder(document);
        if (currentFolder == null || !currentFolder.getCloudFolderId().equals(folderId)) {
            return;
        }

        DocumentRecord existingDocument = state.getRecord();
        DocumentRecord2 updatedFolder = new DocumentRecord2(
                null, documentId,
                existingDocument.metadata.version, existingDocument.metadata.knownVersion, existingDocument.metadata.hidden,
                existingDocument.metadata.cloudDocument, existingDocument.metadata.softDeleted);
        documentStates.updateMetadata(document, updatedFolder);
        updateDatabaseForDocument(document, Map.of(), null, false, false, callbacks, updatedFolder.softDeleted);
    }

    /**
     * Copy a folder and all its sub-folders under a new parent and remove the original.
     * @return the copy of the top folder
     */
    private CloudWorkspaceService copyFolderTree(CloudWorkspaceService newParent, CloudWorkspaceService source) {
        // Copies a subtree iteratively: each stack entry pairs a parent copy with an original to
        // copy under it. The top copy's name is deduplicated against newParent, and each child's
        // name against copies already attached under the same parent copy. After copying, the
        // original subtree is detached and unregistered by removeFolder, and the top copy is
        // attached to newParent.
        checkLockHeld();
        CloudWorkspaceService copiedRoot = null;
        Stack<Pair<CloudWorkspaceService, CloudWorkspaceService>> toCopy = new Stack<>();
        toCopy.push(new Pair<>(newParent, source));
        while (!toCopy.isEmpty()) {
            Pair<CloudWorkspaceService, CloudWorkspaceService> pair = toCopy.pop();
            CloudWorkspaceService parentCopy = pair.getItemA();
            CloudWorkspaceService original = pair.getItemB();
            // Copies placed directly under the trash root get a null parent ID.
            UUID parentId = parentCopy != null && !parentCopy.isDeletedItemsRootFolder() ? parentCopy.getCloudFolderId() : null;
            String name = original.getFolderLabel();
            CloudWorkspaceService copy = CloudWorkspaceService.copyOf(original,
                    parentCopy == null ? name : findUniqueName(parentCopy, name), parentId);
            if (copiedRoot == null) {
                copiedRoot = copy;
            }
            // the top folder is added to the new parent once the whole tree has been copied
            if (parentCopy != null && parentCopy != newParent) {
                parentCopy.addChild(copy);
            }
            for (CloudWorkspaceService child : original.getChildServices()) {
                toCopy.push(new Pair<>(copy, child));
            }
        }
        // The original is removed before the copied tree is attached, so removeFolder's lookup by
        // the source's ID runs while only the original is in the workspace tree.
        removeFolder(source.getCloudFolderId());
        // With a null newParent the top copy is returned unattached.
        if (newParent != null) {
            newParent.addChild(copiedRoot);
        }
        return copiedRoot;
    }

    /**
     * @return a name not yet used by a child of the parent, or null if the given name is not used yet
     */
    @Nullable
    private static String findUniqueName(CloudWorkspaceService parent, String name) {
        // Tries the name itself, then "name (1)", "name (2)" and so on until no child of the
        // parent uses it. Example: with children "Data" and "Data (1)", "Data" yields "Data (2)".
        // With no "Data" child the result is null. The counter is incremented before the first
        // suffix is built, so suffixes start at 1.
        long counter = 0L;
        String candidate;
        for (candidate = name; parent.findChildByName(candidate).isPresent(); candidate = name + " (" + counter + ")") {
            counter += 1L;
        }
        return candidate.equals(name) ? null : candidate;
    }

    /**
     * Takes a folder out of the trash. Every child of an ancestor that is neither on the ancestor
     * path nor the folder itself is copied back under the trash root, as is every child of the
     * folder. The top of the remaining chain is then copied to the folder returned by
     * rootService.findSiblingFolder. No ancestor path or no destination throws
     * RefreshNeededException.
     */
    private void removeFromTrash(CloudWorkspaceService service) throws RefreshNeededException {
        CloudWorkspaceService deletedItemsRootService = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        List<CloudWorkspaceService> ancestors = deletedItemsRootService.findAncestorPath(service);
        if (ancestors != null) {
            // siblings along the path stay in the trash
            for (CloudWorkspaceService ancestor : ancestors) {
                for (CloudWorkspaceService child : ancestor.getChildServices()) {
                    if (!ancestors.contains(child) && !child.getCloudFolderId().equals(service.getCloudFolderId())) {
                        copyFolderTree(deletedItemsRootService, child);
                    }
                }
            }
            for (CloudWorkspaceService child : service.getChildServices()) {
                copyFolderTree(deletedItemsRootService, child);
            }
            // An empty path means the folder sits directly under the trash root and is moved
            // itself.
            CloudWorkspaceService topFolder = ancestors.isEmpty() ? service : ancestors.get(0);
            CloudWorkspaceService destination = rootService.findSiblingFolder(topFolder);
            if (destination != null) {
                copyFolderTree(destination, topFolder);
                return;
            }
        }
        throw new RefreshNeededException();
    }

    /**
     * Reconciles one folder with a DTO. A null DTO gives null. If the DTO's parent is not in the
     * local tree, the current service is returned untouched, and it may be null. A folder not yet
     * known is created under the resolved parent with a deduplicated name. A moved folder is
     * copied and the copy returned; otherwise fields are refreshed in place.
     */
    public CloudWorkspaceService updateFolder(FolderDTO folderDto, CallbackRegistry callbacks) {
        checkLockHeld();
        if (folderDto == null) {
            return null;
        }
        CloudWorkspaceService folder = findService(folderDto.id).orElse(null);
        CloudWorkspaceService oldParent = rootService.findDirectChild(folder);
        if (findService(folderDto.parentId).isEmpty()) {
            return folder;
        }
        CloudWorkspaceService newParent = resolveParentForFolder(folderDto.id, folderDto);
        if (newParent == null) {
            // A missing parent is only expected after shutdown; otherwise the assertion fails when
            // assertions are on.
            assert shutdown : "Tried to process an updated folder (" + folderDto.id + ") pointing to a non-existent parent (" + folderDto.parentId
                    + ")";
            return folder;
        }
        if (folder == null) {
            FolderName name = buildFolderName(folderDto.name, newParent);
            CloudWorkspaceService newService = CloudWorkspaceService.create(folderDto.id, folderDto.parentId, getRootService().getWorkspace(),
                    folderDto.remoteUpdateTime, name, folderDto.permissions, folderDto.documentDetails.contents,
                    folderDto.color, folderDto.shared);
            newParent.addChild(newService);
            return newService;
        }
        if (isFolderMoved(folder, oldParent, newParent, folderDto)) {
            return copyFolderTree(newParent, folder);
        }
        refreshFolder(folder, folderDto, callbacks);
        return folder;
    }

    /**
     * The colour is stored at once; only the tree-label event is deferred.
     */
    public void updateFolderColor(CloudWorkspaceService service, Color color, CallbackRegistry callbacks) {
        checkLockHeld();
        service.setColorValue(new FolderColor(color));
        callbacks.register("updateFolderColor for " + service.describe(), () -> service.fireTreeLabelChanged());
    }

    /**
     * Keeps the requested name and adds a display name only when it clashes with a child of the
     * parent; see createFolder for an example.
     */
    private FolderName buildFolderName(String name, CloudWorkspaceService parent) {
        String uniqueName = findUniqueName(parent, name);
        String displayName = null;
        if (uniqueName != null && !uniqueName.equals(name)) {
            displayName = uniqueName;
        }
        return new FolderName(name, displayName);
    }

private CloudWorkspaceService resolveParentForFolder(UUID folderId, FolderDTO folder) {
        // The DTO's flagged value decides the trash state, so a flagged folder whose parent is
        // active goes under the trash root.
        return resolveParentService(folderId, folder.parentId, folder.flagged);
    }

/**
 * Applies a remote rename or move. An unknown folder or new parent ends the method without
 * changes. No lock assertion here, but findOrFetchService asserts it.
 */
public void renameFolder(UUID folderId, UUID newParentId, String newName, CallbackRegistry callbacks) {
        CloudWorkspaceService folder = findOrFetchService(folderId).orElse(null);
        if (folder == null) return;
        CloudWorkspaceService parent = findOrFetchService(newParentId).orElse(null);
        if (parent == null) return;

        boolean parentChanged = !Objects.equals(newParentId, folder.getParentFolderId());
        // A changed parent copies the subtree under the resolved parent, which inherits its trash
        // state because the flag is null. Other trash folders are then reattached and documents
        // re-placed, and the copy is used for the name check below.
        if (parentChanged) {
            CloudWorkspaceService parentService = resolveParentService(folderId, newParentId, null);
            parentService = copyFolderTree(parentService, folder);
            reparentOrphans(parentService);

            folder = parentService;
            refreshAllDocuments(callbacks);
        }

        boolean nameChanged = !folder.getFolderName().equals(newName);
        if (nameChanged) {
            folder.setFolderName(new FolderName(newName));
            // Setting the discovery time to now makes refreshFolder ignore remote DTOs for this
            // folder stamped earlier.
            folder.setDiscoveryTime(Instant.now());

            CloudWorkspaceService finalFolder = folder;
            callbacks.register("refreshFolderNameOnly for " + folder.describe(), () -> {
                finalFolder.fireTreeLabelChanged();
            });
        }
    }

    /**
     * The parent must be in the local tree, or IllegalStateException is thrown. A null flag
     * inherits the parent's trash state. Example: flag true under an active parent gives the trash
     * root, while flag false under a trashed parent keeps that parent.
     */
    private CloudWorkspaceService resolveParentService(UUID folderId, UUID newParentId, Boolean newFlagged) {
        CloudWorkspaceService newParentService = findService(newParentId).orElseThrow(() ->
                new IllegalStateException("Did not expect the folder service for the parent of "
                        + folderId + " (" + newParentId + ") to be null"));
        boolean isTrashed = newFlagged == null ? isInTrash(newParentService) : newFlagged;
        CloudWorkspaceService deletedItemsRootService = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        if (isTrashed && !isInTrash(newParentService)) {
            // newly trashed folders should be placed in the trash root
            newParentService = deletedItemsRootService;
        }
        return newParentService;
    }

    /**
     * Checks in order: no old parent means moved; a trash state differing from the DTO flag means
     * moved. Inside the trash, exactly one trash-root parent means moved, and two mean not moved.
     * Otherwise, differing trash membership of the two parents means moved. Every remaining case
     * compares the old parent's ID with the DTO's parent ID. Example: an active folder under A
     * whose DTO names parent B and is not flagged counts as moved.
     */
    private boolean isFolderMoved(CloudWorkspaceService currentService, CloudWorkspaceService oldParent,
                                         CloudWorkspaceService newParent, FolderDTO folderDTO) {
        if (oldParent == null) {
            return true;
        }

        // If the trash status has changed, the parent has definitely changed
        boolean inTrash = isInTrash(currentService);
        if (inTrash != folderDTO.flagged) {
            return true;
        }

        // if both parents are the system trash folder, then there is no change
        // if neither is the trash then we can try to compare UUID's
        boolean inTrashBefore = SoftDeleteHelper.isDeletedItemsService(oldParent);
        boolean inTrashAfter = SoftDeleteHelper.isDeletedItemsService(newParent);

        if (inTrash) {
            if (inTrashBefore != inTrashAfter) {
                return true;
            }
            if (inTrashAfter) {
                // no further info can be provided
                return false;
            } else {
                // check the ancestry!
                if (isInTrash(oldParent) != isInTrash(newParent)) {
                    return true;
                }
            }
        }

        assert !(inTrashBefore || inTrashAfter) : "Expected neither old nor new parent services to be the trash:  old=" + inTrashBefore + ", new=" + inTrashAfter;

        return !Objects.equals(oldParent.getCloudFolderId(), folderDTO.parentId);
    }

    public boolean isInTrash(CloudWorkspaceService service) {
        CloudWorkspaceService trash = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        // Trash membership is decided by SoftDeleteHelper relative to the trash root; the other
        // methods use it to route folders and documents.
        return SoftDeleteHelper.isChildOfDeletedItems(trash, service);
    }

/**
 * Full reconciliation against a snapshot. Every local folder ID except the root starts as a
 * removal candidate. The snapshot is walked from the root through foldersByParent, and each ID
 * seen is cleared and passed to updateFolder. Candidates still left are removed afterwards, except
 * folders discovered after the snapshot.
 */
public void syncFolders(FolderTreeSnapshot folderTree, CallbackRegistry callbacks) {
        checkLockHeld();
        HashSet<UUID> toRemove = new HashSet<>(collectServiceIds());
        // Trashed folders' IDs are candidates too, because collectServiceIds includes them.
        toRemove.remove(getRootId());

        Stack<CloudWorkspaceService> toCreate = new Stack<>();
        toCreate.push(getRootService());
        while (!toCreate.isEmpty()) {
            CloudWorkspaceService parent = toCreate.pop();

            for (FolderDTO folderDto : folderTree.foldersByParent.get(parent.getCloudFolderId())) {
                UUID folderId = folderDto.id;
                toRemove.remove(folderId);

                CloudWorkspaceService folder = updateFolder(folderDto, callbacks);
                if (folder == null) {
                    continue;
                }
                // only push folders that have children
                if (folderTree.foldersByParent.containsKey(folderId)) {
                    toCreate.push(folder);
                }
            }
        }

        for (UUID folderId : toRemove) {
            Optional<CloudWorkspaceService> serviceOpt = findService(folderId);
            if (serviceOpt.isEmpty()) continue;
            CloudWorkspaceService folderService = serviceOpt.get();
            // Example: a folder discovered at t=12 survives a snapshot taken at t=10, since the
            // snapshot could not have listed it.
            if (folderService.getDiscoveryTime().isAfter(folderTree.timestamp)) continue;

            // Detached from its parent workspace before removeFolder runs its own lookup of the
            // containing folder.
            folderService.getParentWorkspace().ifPresent(p -> p.removeChild(folderService));
            this.removeFolder(folderId);
        }

    }

    /**
     * Partial sync that removes nothing. The root is looked up by its old ID and created from the
     * root DTO when absent. The root DTO is applied through updateFolder, then the snapshot's
     * children are walked from that service's current ID.
     */
    public void syncFolderTree(FolderDTO rootFolder, FolderTreeSnapshot folderTree, UUID oldRootId, CallbackRegistry callbacks) {
        checkLockHeld();
        Stack<CloudWorkspaceService> foldersToProcess = new Stack<>();
        
        Optional<CloudWorkspaceService> rootOpt = findService(oldRootId);
        // create if it didn't exist already
        if (rootOpt.isEmpty()) {
            rootOpt = Optional.of(createFolder(rootFolder, callbacks));
        }
        foldersToProcess.push(rootOpt.get());
        updateFolder(rootFolder, callbacks);

        while (!foldersToProcess.isEmpty()) {
            CloudWorkspaceService workspace = foldersToProcess.pop();

            for (FolderDTO folder : folderTree.foldersByParent.get(workspace.getCloudFolderId())) {
                UUID folderId = folder.id;
                CloudWorkspaceService service = updateFolder(folder, callbacks);

                // only push folders that have children
                if (service != null && folderTree.foldersByParent.containsKey(folderId)) {
                    foldersToProcess.push(service);
                }
            }
        }
    }

    public void assignDocumentUuid(AnnotatedPluginDocument doc, UUID id) {
        checkLockHeld();
        // Links the document object to its cloud ID in the state cache.
        documentStates.registerDocument(doc, id);
    }

    /**
     * Completes an upload. The parent ID is resolved, and a parent unknown both in the tree and in
     * the registry makes it throw RequestExecutionException. The state must be UPLOADING and the
     * context must carry a client folder, checked only by assertions. The new record is placed
     * with addToLibrary true and the hidden flag as skipUpdateCounts; applying the context is
     * deferred under the lock.
     */
    public DocumentRecord registerUploadedDocument(DocumentContext context, Map<String, Object> properties, CallbackRegistry callbacks) throws RequestExecutionException {
        Preconditions.checkNotNull(context);
        checkLockHeld();

        UUID newParentId = this.resolveParentId(context.folder);
        Logs.info("Completed upload of " + context.folder.documentId + " to " + context.folder.folderId + " prime parent id " + newParentId);
        if (findOrFetchService(newParentId).isEmpty()) {
            throw new RequestExecutionException("No local parent folder for document " + context.folder.documentId, false);
        }

        CloudLocalDocumentState currentState = documentStates.getStateById(context.folder.documentId);

        assert currentState.tag == Tag.UPLOADING : "Must not be called when the document has already been created, got " + currentState.tag;
        assert context.clientFolder != null : "New documents must have an Element Provider";

        DocumentRecord record = documentStates.documentUploaded(context.folder, context.clientFolder);

        callbacks.register("registeredDocumentUploaded", () -> {
            synchronized (getStateLock()) {
                context.applyUpdate(record.document);
            }
        });

        updateDatabaseForDocument(record.document, properties, newParentId, true, context.folder.hidden, callbacks, context.folder.softDeleted);
        return record;
    }

    /**
     * Creates the document object from the context, then places it. Returns empty when its parent
     * folder is unknown locally, even though the object was already created in the state cache.
     */
    private Optional<AnnotatedPluginDocument> createDocumentIfMissing(DocumentContext context, boolean addToLibrary, CallbackRegistry callbacks) throws RemoteObjectCorrupted {
        checkLockHeld();

        UUID docId = context.folder.documentId;
        CloudLocalDocumentState state = documentStates.getStateById(docId);

        assert state.tag == Tag.NOT_FOUND : "Must not be called when the document has already been created got: " + state.tag;
        assert context.clientFolder != null : "New documents must have an Element Provider";

        // create the actual document object;
        AnnotatedPluginDocument doc = documentStates.getOrCreateDocument(context, callbacks);

        UUID newFolderId = this.resolveParentId(context.folder);
        CloudWorkspaceService library = updateDatabaseForDocument(doc, Map.of(), newFolderId, addToLibrary, context.folder.hidden, callbacks, context.folder.softDeleted);
        if (library == null) {
            return Optional.empty();
        }
        return Optional.of(doc);
    }

    public void refreshDocumentLocation(DocumentContext context, CallbackRegistry callbacks) {
        checkLockHeld();

        // Only already-known documents are updated, and only when the remote version is strictly
        // newer. Example: local version 5 with context version 5 is skipped, while version 6 is
        // applied with addToLibrary true and without queueing.
        CloudLocalDocumentState state = documentStates.getStateById(context.folder.documentId);
        if (state.tag != Tag.FOUND) {
            // Don't register new documents
            return;
        }

        if (state.getRecord().metadata.version >= context.folder.version) {
            // The local document is already at this version or newer
            return;
        }
        this.applyDocumentUpdate(state.getRecord(), context, true,  false, callbacks);
    }

    /**
     * Updates a known document from a remote context. With shouldEnqueue set, the context is first
     * queued in pendingUpdates by URN. The record is replaced and the document re-placed, and the
     * XML change plus context application are deferred under the lock. Returns the new record,
     * which callers use in place of the one passed in.
     */
    private DocumentRecord applyDocumentUpdate(DocumentRecord record, DocumentContext context, boolean addToLibrary, boolean shouldEnqueue, CallbackRegistry callbacks) {
        checkLockHeld();

        Preconditions.checkNotNull(record, "Must pass in an existing document");
        URN urn = new URN(record.document.getURN());

        if (shouldEnqueue) {
            pendingUpdates.enqueueItem(urn, context);
        }

        AnnotatedPluginDocument doc = record.getDocument();
        CloudLocalDocumentState currentState = documentStates.getStateById(context.folder.documentId);

        assert currentState.tag != Tag.DELETED;
        assert currentState.tag != Tag.NOT_FOUND;
        assert currentState.tag != Tag.UPLOADING;
        assert currentState.getDocument() == doc : "Cloud document doesn't match local copy";
        assert context.clientFolder != null : "Document updates must have an Element Provider";

        DocumentRecord newRecord = documentStates.documentUpdated(doc, context.folder, context.clientFolder);
        updateDatabaseForDocument(doc, Map.of(), resolveParentId(context.folder),
                addToLibrary, context.folder.hidden, callbacks, context.folder.softDeleted);

        callbacks.register("processUpdateDocument", () -> {
            synchronized (getStateLock()) {
                doc.documentChanged(context.xmlElement);
                context.applyUpdate(doc);
            }
        });

        return newRecord;
    }

    /**
     * Update the database for the given document. The folderId may have changed, or it may be the first time for this document.
     * If the new parent folder is not known locally, the document is only removed from its old folder and null is returned.
     *
     * @param document     the document to update the database for
     * @param newFolderId  the folder that the document should be put in. Will default to the root folder if null
     * @param addToLibrary    passed on when removing the document from its old folder; also enables the folder view update
     * @param skipUpdateCounts don't update CloudWorkspaceService counters
     * @param callbacks    the callback registry to add any callbacks to
     */
    @Nullable
    private CloudWorkspaceService updateDatabaseForDocument(AnnotatedPluginDocument document, Map<String, Object> properties,
                                                            UUID newFolderId, boolean addToLibrary,
                                                            boolean skipUpdateCounts, CallbackRegistry callbacks, boolean softDeleted) {
        String docIdentifier = describeDocument(document);

        // A null folder ID means the root folder.
        newFolderId = Objects.requireNonNullElse(newFolderId, getRootId());
        CloudWorkspaceService oldParentService = getDocumentFolder(document);

        Optional<CloudWorkspaceService> newParentServiceRef = findOrFetchService(newFolderId);
        CloudWorkspaceService newParentService;

        if (newParentServiceRef.isPresent()) {
            newParentService = newParentServiceRef.get();
            if (softDeleted) {
                // If we want to move the document to Trash
                if (isInTrash(newParentService)) {
                    // If the new parent is in trash, use it
                } else {
                    // If the new parent is not in trash, put it in the root
                    newParentService = (CloudWorkspaceService) getRootService().getDeletedItemsRootService();
                }
            } else {
                // If we want to move the document to active
                assert !isInTrash(newParentService) : "A document (" + docIdentifier + ") was not soft-deleted but its parent (" + newParentService.getCloudFolderId() + ") was.";
                // Use the new parent
                newParentService = newParentServiceRef.get();
            }
        } else {
            // With an unknown new parent, applyDatabaseChange still detaches the document from its
            // old folder and then returns null.
            Logs.warning("Cloud: Skipped updating database for document " + docIdentifier + " because new parent folder is not known locally");
            newParentService = null;
        }

        // Skipped only when isSameFolder matches and the document's database is that very service
        // object; otherwise the change is applied.
        if (isSameFolder(oldParentService, newParentService) && document.getDatabase() == newParentService) {
            return newParentService;
        }

        return applyDatabaseChange(document, properties, oldParentService, newParentService, skipUpdateCounts, addToLibrary, callbacks);
    }

    /**
     * Handles the old folder first: its count drops by one unless skipped, and a removal
     * notification is deferred. A null new folder returns null and leaves the document's database
     * reference as it was. Otherwise the new count rises and the database is set, to the root when
     * the new folder is hidden. Folder-view properties are deferred only when counts are kept and
     * addToLibrary is true; property notifications only when counts are kept and the folder is
     * visible.
     */
    private CloudWorkspaceService applyDatabaseChange(AnnotatedPluginDocument document, Map<String, Object> properties,
                                       @Nullable CloudWorkspaceService oldParentService,  @Nullable CloudWorkspaceService newParentService,
                                       boolean skipUpdateCounts, boolean addToLibrary, CallbackRegistry callbacks) {
        if (oldParentService != null) {
            if (!skipUpdateCounts) {
                folderCounter.mergeCount(oldParentService, -1, Integer::sum);
            }
            callbacks.register("updateDatabaseForDocument.removeDocumentFromOldFolder for " + oldParentService.describe(), () -> {
                oldParentService.onDocumentSaved(document, addToLibrary);
            });
        }

        if (newParentService == null) return null;

        if (!skipUpdateCounts) {
            folderCounter.mergeCount(newParentService, 1, Integer::sum);
        }
        document.setDatabase(newParentService.isHidden() ? getRootService() : newParentService);
        logDatabaseChange(document, oldParentService, newParentService, "doAddDocument.setDatabase");
        if (!skipUpdateCounts && addToLibrary) {
            callbacks.register("updateDatabaseForDocument.addDocumentToNewFolder.mutateFolderView for " + newParentService.describe(), () -> {
                newParentService.addFolderViewProperties(document, properties);
            });
        }
        if (!skipUpdateCounts && !newParentService.isHidden()) {
            callbacks.register("updateDatabaseForDocument.addDocumentToNewFolder.notifyRetrieveCallbacks for " + newParentService.describe(), () -> {
                newParentService.onDocumentPropertiesChanged(document, properties);
            });
        }

        return newParentService;
    }

    private static String describeDocument(AnnotatedPluginDocument document) {
        // Name plus URN, used to identify the document in log messages.
        return document.getName() + " (urn=" + document.getURN() + ")";
    }

    /**
     * Two nulls match, and a null never matches a service. Trash roots match only trash roots.
     * Otherwise the result comes from comparing the two cloud folder ID references.
     */
    private boolean isSameFolder(@Nullable CloudWorkspaceService oldService, @Nullable CloudWorkspaceService newService) {
        if (oldService == null || newService == null) {
            return oldService == newService;
        }

        boolean oldIsTrash = oldService.isDeletedItemsRootFolder();
        boolean newIsTrash = newService.isDeletedItemsRootFolder();
        return (oldIsTrash || newIsTrash) ? oldIsTrash == newIsTrash : oldService.getCloudFolderId() == newService.getCloudFolderId();
    }

    /**
     * Get the {@link AnnotatedPluginDocument} with the specified id. If the document is not known then it will be added to the database.
     * Also add the document the specified folder.
     * @param context  the context describing the document (includes folder id and properties)
     * @param callbacks the callback registry to add any callbacks to
     * @return the document or {@link Optional#empty()} if not known
     */
    public Optional<AnnotatedPluginDocument> getOrFetchDocument(DocumentContext context, CallbackRegistry callbacks) throws RemoteObjectCorrupted {
        // Creates the document when it is missing, without adding folder-view properties.
        return resolveDocument(context, callbacks, true, false);
    }

    /**
     * Never creates a document: it only refreshes one that is already known and has changed, and
     * the result is discarded.
     */
    public void findDocument(DocumentContext context, CallbackRegistry callbacks) throws RemoteObjectCorrupted {
        resolveDocument(context, callbacks, false, false);
    }

    /**
     * UPLOADING yields empty, since the document is not uploaded yet. A FOUND document is updated
     * and queued when the remote version is newer, its parent ID differs, or its deleted flag
     * differs. Otherwise it is returned as is. Documents in any other state are created only when
     * shouldAdd is set.
     */
    private Optional<AnnotatedPluginDocument> resolveDocument(DocumentContext context, CallbackRegistry callbacks, boolean shouldAdd, boolean addToLibrary) throws RemoteObjectCorrupted {
        UUID docUuid = context.folder.documentId;
        CloudLocalDocumentState docState = documentStates.getStateById(docUuid);

        DocumentRecord foundDoc = null;
        if (docState.tag == Tag.FOUND) {
            foundDoc = docState.getRecord();
        }

        boolean foundExisting = foundDoc != null;

        AnnotatedPluginDocument doc = null;

        if (docState.tag == Tag.UPLOADING) {
            // the client fetched a document that hasn't been uploaded yet.
            // result in a null document
        } else if (foundExisting) {
            // the document was found in the system, check the version and UUID
            assert foundDoc != null;
            assert context != null;

            DocumentRecord2 currentVersion = foundDoc.metadata;
            DocumentRecord2 requiredVersion = context.folder;

            // Example: local version 3 against required version 4 counts as newer; equal versions
            // still update when the parent or deleted flag differs.
            boolean newerVersion = currentVersion.version < requiredVersion.version;
            boolean differentParent = !Objects.equals(currentVersion.cloudDocument.getParentID(), requiredVersion.cloudDocument.getParentID());
            boolean softDeleteStatusChanged = !Objects.equals(currentVersion.cloudDocument.isDeleted(), requiredVersion.cloudDocument.isDeleted());
            boolean changed = newerVersion || differentParent || softDeleteStatusChanged;
            if (changed) {
                // the document changed
                foundDoc = applyDocumentUpdate(foundDoc, context, addToLibrary, true, callbacks);
                doc = foundDoc.document;
            } else {
                doc = foundDoc.document;
            }
        } else if (shouldAdd) {
            // the doc hasn't been created yet, create the local object
            assert context != null;
            doc = createDocumentIfMissing(context, addToLibrary, callbacks).orElse(null);
        }

        return Optional.ofNullable(doc);
    }

    public void queueDocumentUuid(AnnotatedPluginDocument doc, UUID id) {
        checkLockHeld();
        // Ignored after shutdown so nothing new enters the queue.
        if (shutdown) return;
        pendingUpdates.cacheDocument(doc, id);
    }

    public void queueDocuments(List<AnnotatedPluginDocument> docs) {
        checkLockHeld();
        if (shutdown) return;
        // Hands the documents to the pending queue; ignored after shutdown.
        pendingUpdates.release(docs);
    }

    public void onFolderUpdated(FoldersLoadedEvent event) {
        checkLockHeld();
        // Only the registry is updated here; the local folder tree is not touched.
        workspaceCache.update(event.folders);
    }

    /**
     * Records a signposting event with the old and new full paths, "null" for a missing side, plus
     * the document's name and URN.
     */
    private void logDatabaseChange(AnnotatedPluginDocument doc, DatabaseService oldDb, DatabaseService newDb, String invocationName) {
        String oldName = oldDb != null ? oldDb.getFullPath() : "null";
        String newName = newDb != null ? newDb.getFullPath() : "null";
        TimedEvent event = signposter.recorder.startEvent(invocationName, "setDatabase");
        event.putAttribute("Old database", oldName);
        event.putAttribute("New database", newName);
        event.putAttribute("Document Name", doc.getName());
        event.putAttribute("Document URN", doc.getURN().toString());
    }

    // -------- Registered Items --------

    public Optional<AccessEntry> findRegisteredItem(String id) {
        checkLockHeld();

        // Example: for id "abc" the plain key is tried first, then "shared_abc".
        AccessEntry result = registeredItems.get(id);
        if (result != null) return Optional.of(result);
        return Optional.ofNullable(registeredItems.get("shared_" + id));
    }

    public void registerItem(AccessEntry item) {
        checkLockHeld();
        // An entry with the same id replaces the earlier one.
        registeredItems.put(item.id, item);
    }

    public void unregisterItem(String itemId) {
        checkLockHeld();
        registeredItems.remove(itemId);
    }

    public void setKnownIds(Set<UUID> ids) {
        checkLockHeld();
        // Immutable snapshot: later changes to the argument do not reach this set, and Set.copyOf
        // rejects null elements with NullPointerException.
        this.knownIds = Set.copyOf(ids);
    }

    public Set<UUID> getKnownIds() {
        checkLockHeld();
        // Returns a mutable copy, so callers can change it without affecting the stored set.
        return new HashSet<>(this.knownIds);
    }

    private void checkLockHeld() {
        // The check is an assertion, so it only runs when assertions are enabled.
        assert Thread.holdsLock(getStateLock()) : "Must be called while holding the state lock";
    }

    public CloudWorkspaceService getRootService() {
        return rootService;
    }

    public void shutdown() {
        // The flag and disposal change together under the lock, so locked operations see either
        // both or neither.
        synchronized (getStateLock()) {
            shutdown = true;
            documentStates.dispose();
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public DocumentCache getPendingUpdates() {
        // Returns the live queue, not a copy, so callers share it.
        return pendingUpdates;
    }

    /**
     * Hidden documents keep their raw folder ID, even a null one. Otherwise an ID known to the
     * registry, a null ID or the owner's ID maps to the root ID, and anything else is returned
     * unchanged. Example: a folder ID equal to ownerId resolves to getRootId().
     */
    public UUID resolveParentId(DocumentRecord2 currentVersion) {
        if (currentVersion.hidden) {
            return currentVersion.folderId;
        }
        if (workspaceCache.getServiceIds().contains(currentVersion.folderId)) {
            return getRootId();
        } else if (currentVersion.folderId == null) {
            return getRootId();
        } else if (currentVersion.folderId.equals(ownerId)) {
            return getRootId();
        }
        return currentVersion.folderId;
    }

    @Nullable
    public CloudWorkspaceService findServiceByKey(PerUserName key) {
        checkLockHeld();
        // Registry lookup by key; null when nothing matches.
        return workspaceCache.getServiceByKey(key);
    }

public CloudWorkspaceService findServiceByRemoteId(FolderEntry folderEntry) {
        checkLockHeld();
        // Returns whatever the registry's addFolder gives for this entry.
        return workspaceCache.addFolder(folderEntry);
    }

    public boolean hasFolders() {
        checkLockHeld();
        // Reports the registry's initialised flag, not whether the local tree has children.
        return workspaceCache.isInitialized();
    }

    @Nullable
    private static CloudWorkspaceService getDocumentFolder(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        if (!(database instanceof CloudWorkspaceService)) {
            return null;
        }
        return (CloudWorkspaceService) database;
    }

    public void applyFolderEvent(ModificationTimes data, CallbackRegistry callbacks) {

        // The event's modification times are used as the soft-deletion expiry map.
        applySoftDeletionExpiry(data.modificationTimes, callbacks);
    }

    /**
     * @param softExpiryTimes maps document UUIDs to soft expiry dates (can be null)
     */
public void applySoftDeletionExpiry(Map<String, OffsetDateTime> softExpiryTimes,
                                    CallbackRegistry callbacks) {
        // Each entry marks a known document as soft-deleted and moves it. Documents already in the
        // trash root or a trash subfolder are skipped, as are IDs with no local record.
        // UUID.fromString throws IllegalArgumentException on a malformed key.
        for (Map.Entry<String, OffsetDateTime> expiryPair : softExpiryTimes.entrySet()) {
            CloudLocalDocumentState docState = getDocumentState(UUID.fromString(expiryPair.getKey()));

            if (docState.hasDocument()) {
                AnnotatedPluginDocument document = docState.getDocument();
                WritableDatabaseService database = (WritableDatabaseService) document.getDatabase();
                if (database != null && database.isDeletedItemsRootOrChildFolder())
                // Ignore this folder as it has already been deleted
                    continue;
            }

            if (!docState.hasRecord())
            // the document is not known locally, nothing to do
                continue;

            DocumentRecord existingDoc = docState.getRecord();

            // Mark the document as soft-deleted
            DocumentRecord dd = updateDocumentSoftDelete(existingDoc, true);

            // A null value still soft-deletes the document but sets no expiry field; otherwise the
            // OffsetDateTime's ISO-8601 text is stored.
            if (softExpiryTimes.get(expiryPair.getKey()) != null) {
                String expiryDate = softExpiryTimes.get(expiryPair.getKey()).toString();
                dd.getDocument().setFieldValue(SoftDeletionExpiry.FIELD, expiryDate);
            }
            moveDocumentToFolder(dd, callbacks);
        }
    }

    private DocumentRecord updateDocumentSoftDelete(DocumentRecord dd, boolean isDeleted) {
        // Restoring clears the expiry field. The record returned by documentUpdated replaces the
        // one passed in, so callers use the return value.
        if (!isDeleted) {
            dd.getDocument().setFieldValue(SoftDeletionExpiry.FIELD, null);
        }
        return documentStates.documentUpdated(dd.getDocument(), dd.metadata.withSoftDeleted(isDeleted), dd.elementProvider);
    }

    /**
     * @param versions maps document UUIDs to their well-known versions
     */
public void applyDocumentVersions(Map<UUID, Long> versions) {
        // Only raises a document's known version, never lowers it; unknown IDs are skipped.
        // Example: a known version of 7 ignores 5 and 7, while 9 updates it.
        checkLockHeld();
        versions.forEach((documentId, newVersion) -> {
            CloudLocalDocumentState documentState = getDocumentState(documentId);

            if (!documentState.hasRecord()) {
                // The document isn't even here!
                return;
            }
            DocumentRecord existingDoc = documentState.getRecord();
            if (existingDoc.metadata.knownVersion >= newVersion) {
                // We have already seen this version
            } else {
                documentStates.documentUpdated(existingDoc.getDocument(), existingDoc.metadata.withKnownVersion(newVersion), existingDoc.elementProvider);
            }
        });
    }

    /**
     * Hashes the root's ID, parent ID, name, read/write/admin permission flags, deleted and shared
     * flags, and its child services. The values are read under the state lock, though the root
     * reference itself is fetched before the lock is taken.
     */
    public int computeStateHash() {
        CloudWorkspaceService root = getRootService();
        synchronized (getStateLock()) {
            AccessRights permissions = root.getPermissions();
            return Objects.hash(root.getCloudFolderId(), root.getParentFolderId(), root.getFolderName(),
                    Objects.hash(permissions.canRead(), permissions.canWrite(), permissions.canAdmin()),
                    root.isDeleted(), root.isShared(),
                    root.getChildServices());
        }
    }
}
