/*
 * Keeps an in-memory model of a cloud workspace: a tree of CloudWorkspaceService folders under
 * rootService, whose deleted-items root service serves as the trash, plus cached per-folder
 * document counts, a DocumentStore of local documents, and a DocumentCache of pending updates.
 * Sync code reconciles the tree against remote snapshots through createFolder, updateFolder,
 * syncFolderHierarchy and the deletion methods. Document methods update the registry and reassign
 * each document's database through moveDocumentToFolder and updateDatabaseForDocument. A folder is
 * moved by copying its subtree under the new parent and removing the original (copyFolderTree).
 * Many methods assert that the shared static state lock is held; UI-side work is queued as named
 * runnables on a NamedRunnableList for the caller to run later, and several of those runnables
 * take the lock again.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.nucleus.SoftDeletionExpiry;
import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.ParentDescendantUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.DocumentStore;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.bootstrap.ProfileSpan;
import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.database.deleted.ServiceChecks;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.Identifier;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.primitives.NamedEntry;
import com.nordedex.plugins.cloud.workspace.folder.FolderBatch;
import com.nordedex.plugins.cloud.workspace.folder.FolderKey;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderPair;
import com.nordedex.plugins.cloud.workspace.model.FolderProperties;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
import com.nordedex.plugins.cloud.workspace.requests.DownloadDocumentsRequest;
import com.google.common.base.Preconditions;

import java.time.Instant;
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

import jebl.util.ProgressListener;

/**
 * Not thread safe by itself; callers must hold the state lock.
 */
public final class CloudWorkspaceManager2 {

    /**
     * Root of the visible folder tree, where every tree search starts; its deleted-items root
     * service is the trash that soft-deleted folders and documents are moved into.
     */
    private final CloudWorkspaceService rootService;
    /**
     * Registry of services looked up by id, handle or reference; findAnyService falls back to it
     * when the tree search fails, and removeFolder unregisters every id of a removed subtree from
     * it.
     */
    private final WorkspaceServiceRegistry serviceLocator;
    /**
     * Compared against record parent ids in resolveFolderId; this is a separate value from
     * getRootId(), which reads the folder id of rootService.
     */
    private final UUID rootId;
    /** Entries by key */
    private final Map<String, NamedEntry> entriesByKey = new HashMap<>();

    /**
     * Holds the LocalDocument records and the per-document states that are looked up by id or URN;
     * close() clears it.
     */
    private final DocumentStore documentRegistry;
    /**
     * Cached document count per folder service; a missing count means unknown and makes
     * countDocuments return null for any folder set that includes it.
     */
    private final ServiceIntegerMap folderCounts = new ServiceIntegerMap();
    /**
     * Documents cached against folders plus updates queued by URN from socket-driven
     * resolveDocument calls; exposed through getPendingUpdates.
     */
    private final DocumentCache pendingUpdates = new DocumentCache();

    /**
     * Passed to the DocumentStore and used by logDatabaseChange to open profiling spans.
     */
    private final CloudBootstrap session;
    private final UUID workspaceId;

    /**
     * Volatile so that isClosed can read it without the lock; close() sets it while holding the
     * lock, and several methods then return early.
     */
    private volatile boolean closed = false;

    /**
     * Package-private; the document registry is built here from the session, so every manager owns
     * its own registry while sharing the static state lock.
     */
    CloudWorkspaceManager2(CloudWorkspaceService rootService, WorkspaceServiceRegistry serviceLocator, UUID rootId, CloudBootstrap session, UUID workspaceId) {
        this.rootService = rootService;
        this.serviceLocator = serviceLocator;
        this.rootId = rootId;
        this.session = session;
        this.workspaceId = workspaceId;
        this.documentRegistry = new DocumentStore(session);
    }

    /**
     * A null id is treated as the root id. The search is a depth-first walk over child services
     * that never matches the trash root itself, although it still pushes the trash root's children
     * and can return a folder inside the trash. It returns empty when no folder in the tree has
     * the id, even if serviceLocator knows it.
     */
    public Optional<CloudWorkspaceService> findService(@Nullable UUID id) {
        assertLockHeld();

        if (id == null) {
            return findService(getRootId());
        }

        // Depth first search through the tree
        Stack<CloudWorkspaceService> stack = new Stack<>();
        stack.add(rootService);
        while (!stack.isEmpty()) {
            CloudWorkspaceService next = stack.pop();
            // The trash root is excluded only from matching, so its descendants are still searched
            // when its children are pushed on the next line.
            if (!next.isDeletedItemsRootFolder() && next.getFolderId().equals(id)) {
                return Optional.of(next);
            }
            stack.addAll(next.getChildServices());
        }
        return Optional.empty();
    }

    /**
     * Uses the same walk as findService, so the result holds the root and every folder inside the
     * trash but not the trash root itself; syncFolderHierarchy uses this list as its set of
     * removal candidates.
     */
    public List<UUID> listServiceIds() {
        assertLockHeld();
        List<UUID> result = new ArrayList<>();
        Stack<CloudWorkspaceService> stack = new Stack<>();
        stack.add(rootService);
        while (!stack.isEmpty()) {
            CloudWorkspaceService next = stack.pop();
            if (!next.isDeletedItemsRootFolder()) result.add(next.getFolderId());
            stack.addAll(next.getChildServices());
        }
        return result;
    }

    /**
     * Visits every service, the trash root included, and passes each one with its depth (root 0,
     * its children 1, and so on) before pushing its children. The last child pushed is visited
     * first. Unlike its neighbours, this method does not assert the lock.
     */
    public void forEachService(Consumer<Pair<CloudWorkspaceService,Integer>> serviceDepthConsumer) {
        Stack<Pair<CloudWorkspaceService,Integer>> stack = new Stack<>();
        stack.add(new Pair<>(rootService, 0));
        while (!stack.isEmpty()) {
            Pair<CloudWorkspaceService,Integer> next = stack.pop();
            CloudWorkspaceService service = next.getItemA();
            int depth = next.getItemB();
            serviceDepthConsumer.accept(next);
            service.getChildServices().forEach(child -> stack.push(new Pair<>(child, depth + 1)));
        }
    }

    /**
     * Searches the tree first and only then the registry. A null id resolves to the root in
     * findService, so the registry is never consulted for null.
     */
    public Optional<CloudWorkspaceService> findAnyService(@Nullable UUID id) {
        assertLockHeld();
        return findService(id).or(() -> Optional.ofNullable(serviceLocator.getService(id)));
    }

    /**
     * A null count clears the cache entry, which marks the folder's count as unknown rather than
     * zero.
     */
    public void setFolderCount(CloudWorkspaceService service, Integer count) {
        if (count == null) {
            folderCounts.clearCount(service);
        } else {
            folderCounts.setCount(service, count);
        }
    }

    /**
     * Sums the cached counts of the folder and, when includeSubFolders is set, of all folders
     * reachable through getSubFolders. Example: a folder with 3 documents and one subfolder with 2
     * gives 5; if the subfolder's count is unknown the result is null, and an unknown service id
     * also gives null.
     */
    public Integer countDocuments(UUID serviceId, boolean includeSubFolders) {
        Optional<CloudWorkspaceService> maybeService = findAnyService(serviceId);
        if (maybeService.isEmpty()) {
            return null;
        }

        List<CloudWorkspaceService> stack = new ArrayList<>(List.of(maybeService.get()));
        int result = 0;
        while (!stack.isEmpty()) {
            // The list serves as a stack: the last element is taken and the subfolders are
            // appended.
            CloudWorkspaceService next = stack.remove(stack.size() - 1);
            if (includeSubFolders) {
                stack.addAll(next.getSubFolders());
            }
            Integer cached = folderCounts.getCount(next);
            if (cached == null) {
                return null;
            }
            result += cached;
        }

        return result;
    }

    /**
     * Always returns a state object; callers switch on its tag (FOUND, NOT_FOUND, DELETED,
     * UPLOADING) instead of checking for null.
     */
    @Nonnull
    public CloudLocalDocumentState getDocumentState(UUID docId) {
        assertLockHeld();
        return documentRegistry.getStateById(docId);
    }

    public CloudLocalDocumentState getDocumentStateByUrn(URN urn) {
        assertLockHeld();
        return documentRegistry.getStateByUrn(urn);
    }

    /**
     * For each visited folder this scans every registered document and keeps those whose database
     * is that exact service instance and whose record is not public. The root folder's own
     * documents are never collected, but its subfolders are still walked when includeSubFolders is
     * set. An unknown service gives an empty list. The cost is folders times documents.
     */
    public Collection<LocalDocument> collectDocuments(UUID serviceId, boolean includeSubFolders) {
        assertLockHeld();
        List<LocalDocument> result = new ArrayList<>();
        Stack<CloudWorkspaceService> stack = new Stack<>();
        // The document collection is read once and reused for every folder visited.
        Collection<LocalDocument> documents = documentRegistry.getDocuments();
        var maybeService = findAnyService(serviceId);
        if (maybeService.isEmpty()) {
            return List.of();
        }
        stack.push(maybeService.get());
        while (!stack.isEmpty()) {
            CloudWorkspaceService service = stack.pop();
            if (!getRootService().equals(service)) {
                for (LocalDocument next : documents) {
                    if (next.document.getDatabase() != service || next.record.isPublic) continue;
                    result.add(next);
                }

            }
            if (includeSubFolders) {
                stack.addAll(service.getSubFolders());
            }
        }
        return result;
    }

    /**
     * Detaches the folder from its parent, then walks the detached subtree, unregistering each
     * service from serviceLocator and clearing its cached count. An unknown id is a no-op. The
     * lock is not asserted here; callers such as copyFolderTree hold it.
     */
    public void removeFolder(UUID folderId) {
        Stack<CloudWorkspaceService> stack = new Stack<>();
        Optional<CloudWorkspaceService> service = findAnyService(folderId);
        if (service.isEmpty()) {
            return;
        }
        CloudWorkspaceService folderService = service.get();

        // The stack is seeded before the detach so the subtree can still be walked through the
        // detached service's own children.
        stack.push(service.get());
        // Detach the folder from its parent, which may be located in the trash
        Optional.ofNullable(rootService.findParentIncludingTrash(folderService))
                .or(() -> Optional.ofNullable((CloudWorkspaceService)folderService.getParentService()))
                .ifPresent(parentService -> parentService.removeChildService(folderService));


        // The subtree walk includes the folder itself, so its own id and count are dropped as well
        // as those of its descendants.
        while (!stack.isEmpty()) {
            CloudWorkspaceService next = stack.pop();
            UUID nextId = next.getFolderId();
            serviceLocator.removeService(nextId);
            folderCounts.clearCount(next);
            stack.addAll(next.getChildServices());
        }
    }

    /**
     * Applies only the non-null fields of the DTO, so null means unchanged. The DTO is skipped
     * after close and when it is older than the folder's remote update time. Example: DTO time 10
     * against folder time 12 is ignored, while equal times are applied. UI refreshes are deferred
     * and run only for the kinds of change that occurred.
     */
    private void applyFolderUpdate(CloudWorkspaceService folder, FolderDto folderDto, NamedRunnableList printMethodsToBeRun) {
        if (closed) return;
        if (folderDto.remoteUpdateTime.isBefore(folder.getRemoteUpdateTime())) return;

        // The newer remote time is recorded first, so a later DTO carrying an older time is
        // dropped by the check above.
        folder.setRemoteUpdateTime(folderDto.remoteUpdateTime);
        // A local holder class is used because the deferred lambda can only capture effectively
        // final variables, yet the flags are set after the holder is created.
        class FolderChanges {
            boolean viewChanged = false, sharedChanged = false, labelChanged = false;
        }
        FolderChanges folderChanges = new FolderChanges();

        if (folderDto.folderName != null) {
            folder.setIdentifier(new Identifier(folderDto.folderName));
            folderChanges.labelChanged = true;
        }
        if (folderDto.color != null) {
            folder.setColor(folderDto.color);
            folderChanges.labelChanged = true;
        }
        // A permission change updates the folder but sets no refresh flag.
        if (folderDto.folderPermissions != null) {
            folder.setPermissions(folderDto.folderPermissions);
        }
        if (folderDto.isShared != null) {
            folder.setShared(folderDto.isShared);
            folderChanges.sharedChanged = true;
        }
        if (folderDto.viewDocumentDetails != null) {
            // The view flag becomes true only when updateFolderViewDocument reports that the view
            // document actually changed.
            folderChanges.viewChanged |= folder.updateFolderViewDocument(folderDto.viewDocumentDetails.document);

        }

        // The runnable reads the flags when it runs, after all of the assignments above have
        // finished.
        printMethodsToBeRun.add("refreshFolder for " + folder.getDebugName(), () -> {
            if (folderChanges.viewChanged) folder.refreshFolderView();
            if (folderChanges.sharedChanged) folder.refreshSharedState();
            if (folderChanges.labelChanged) folder.refreshFolderName();
        });
    }

    // ***********************************
    // Sync methods
    // ***********************************

    /**
     * Any operation that mutates the state of the tracker will require obtaining this lock
     */
    private static final Object stateLock = new Object();

    /**
     * The lock is a static field, so every manager instance in the process shares this single
     * object; mutating calls and the deferred runnables synchronize on it.
     */
    public Object getStateLock() {
        return stateLock;
    }

    /**
     * @return the id of the root folder service
     */
    public UUID getRootId() {
        // The id of rootService's folder, which is what findService(null) resolves to.
        return rootService.getFolderId();
    }

    // ***********************************
    // Folder methods
    // ***********************************

    public CloudWorkspaceService createFolder(FolderDto newFolderDto, NamedRunnableList printMethodsToBeRun) {
        // Idempotent: if the tree already has a folder with this id, that folder is returned
        // unchanged. Otherwise a service is built from the DTO (viewDocumentDetails must be
        // non-null) and attached under the parent found in the tree, with its count initialized to
        // 0 and its initialize call deferred. A parent missing from the tree throws
        // IllegalStateException.
        assertLockHeld();
        Optional<CloudWorkspaceService> serviceOptional = findService(newFolderDto.id);
        if (serviceOptional.isPresent()) {
            Logs.info("Found existing folder: " + newFolderDto.id);
            return serviceOptional.get();
        }
        Logs.info("Creating new cloud workspace service for folder: " + newFolderDto.id);

        // The service is built before the parent lookup; when the parent turns out to be missing,
        // the created object is simply dropped before the exception.
        CloudWorkspaceService createdFolder = CloudWorkspaceService.create(newFolderDto.id, newFolderDto.parentId, rootService.getClient(), newFolderDto.remoteUpdateTime,
                new Identifier(newFolderDto.folderName), newFolderDto.folderPermissions, newFolderDto.viewDocumentDetails.document, newFolderDto.color, newFolderDto.isShared);
        Optional<CloudWorkspaceService> parentServiceOptional = findService(newFolderDto.parentId);
        if (parentServiceOptional.isPresent()) {
            CloudWorkspaceService parentFolder = parentServiceOptional.get();
            // Starting at 0 rather than unknown lets countDocuments sum over the new folder at
            // once.
            folderCounts.initCount(createdFolder, 0);
            parentFolder.addChildService(createdFolder);
            printMethodsToBeRun.add("new folder init", createdFolder::initialize);
            Logs.info("Cloud: Created new folder " + createdFolder.getDebugName() + " under parentId=" + newFolderDto.parentId);
        } else {
            Logs.warning("Cloud: Could not create new folder '" + newFolderDto.folderName + "' because local workspace does not have an instance of its parent service (id=" + newFolderDto.parentId + ")");
            throw new IllegalStateException("Workspace does not have an instance of the parent folder to create folder for newFolderId=" +newFolderDto.id + ", parentFolderId=" + newFolderDto.parentId);
        }

        return createdFolder;
    }

    /**
     * The root folder is never removed; a request for it only logs a warning. Every other id goes
     * to removeFolder, and the isLocal flag is only written to the log.
     */
    public void deleteFolder(FolderKey key) {
        assertLockHeld();
        if (key.id.equals(getRootId())) {
            Logs.warning("Should not be trying to remove the root folder");
            return;
        }
        removeFolder(key.id);
        Logs.info("Cloud: Deleted folder id: " + key.id + " permanent=" + key.isLocal);
    }

    /**
     * Moves a folder that was just deleted into the trash. The documents under it are marked
     * stale, its subtree is copied under the parent chosen by findParentForFolder with isPublic
     * forced to true (the trash root unless the former parent is already in the trash), other
     * trashed folders are re-parented onto the copy, and every document is refreshed so stale ones
     * move into the trash. An unknown id only logs; a folder already in the trash is left alone.
     */
    public void finishFolderDeletion(UUID folderId, NamedRunnableList printMethodsToBeRun) {
        CloudWorkspaceService folderService = findService(folderId).orElse(null);
        if (folderService == null) {
            Logs.warning("Didn't expect the folder service for the folder ID we just deleted to become null! Possibly it was already permanently deleted.");
            return;
        }

        if (isInTrash(folderService)) {
            // If it's already in the trash, we should not attempt to process it further.
            return;
        }

        // Marking documents stale before the move is what makes refreshAllDocuments at the end
        // send them to the trash.
        refreshDocumentsInFolder(folderService, true);

        // A folder with no parent in the tree is rejected with IllegalStateException.
        CloudWorkspaceService formerParent = rootService.findParentOf(folderService);
        if (formerParent == null) {
            throw new IllegalStateException("Parent service for folder " + folderId + " was null unexpectedly. Note that this method should not be called on hidden folders.");
        }

        CloudWorkspaceService oldTree = findParentForFolder(folderId, formerParent.getFolderId(), true);
        // copyFolderTree removes the original subtree, so folderService is detached after this
        // call.
        CloudWorkspaceService newTree = copyFolderTree(oldTree, folderService);
        moveTrashedChildren(newTree);

        refreshAllDocuments(printMethodsToBeRun);
    }

    /**
     * Each listed id must be in the tree; the first unknown id throws RefreshNeededException, and
     * folders handled before it stay as they were changed. Only services that
     * ServiceChecks.isWithin places under the trash root are passed to trashFolder. Documents
     * whose own record id is in the second list get their expiry cleared and are marked not stale,
     * and then every document is re-placed.
     */
    public void applyDeletedFolders(List<UUID> parentFolderIds, List<UUID> parentsWithDeletedFiles, NamedRunnableList printMethodsToBeRun) throws RefreshNeededException {
        for (UUID parentFolderId : parentFolderIds) {
            Optional<CloudWorkspaceService> maybeService = findService(parentFolderId);
            if (maybeService.isEmpty()) {
                throw new RefreshNeededException();
            }
            CloudWorkspaceService service = maybeService.get();
            if (ServiceChecks.isWithin((CloudWorkspaceService) rootService.getDeletedItemsRootService(), service)) {
                trashFolder(service);
            }
        }

        for (LocalDocument doc : documentRegistry.getDocuments()) {
            if (parentsWithDeletedFiles.contains(doc.record.id)) {
                applyExpiry(doc, false);
            }
        }
        refreshAllDocuments(printMethodsToBeRun);
    }

    /**
     * Matches documents by unique-ID prefix, so any database whose unique ID starts with the
     * folder's unique ID is included along with the folder itself. Documents with no database are
     * skipped. Each match gets its stale flag set to the given value.
     */
    public void refreshDocumentsInFolder(CloudWorkspaceService folder, boolean stale) {
        for (LocalDocument doc : documentRegistry.getDocuments()) {
            var db = doc.document.getDatabase();
            if (db != null && db.getUniqueID().startsWith(folder.getUniqueID())) {
                applyExpiry(doc, stale);
            }
        }
    }

    /**
     * Applies refreshDocument to every registered document, so its cost grows with the whole
     * registry.
     */
    public void refreshAllDocuments(NamedRunnableList printMethodsToBeRun) {
        documentRegistry.getDocuments().forEach(document -> refreshDocument(document, printMethodsToBeRun));
    }

    /**
     * Chooses where a document belongs from its record's parent folder, which must be in the tree
     * or nothing happens. A parent inside the trash keeps the document there and marks it stale; a
     * stale record outside the trash goes to the trash root; otherwise the document stays in its
     * parent. The document moves only when that target differs from its current database, with
     * counts adjusted because recursive is false.
     */
    public void refreshDocument(LocalDocument doc, NamedRunnableList printMethodsToBeRun) {
        CloudWorkspaceService trash = (CloudWorkspaceService) rootService.getDeletedItemsRootService();

        var maybeService = findService(doc.record.parentId);
        if (maybeService.isPresent()) {
            CloudWorkspaceService service = maybeService.get();
            CloudWorkspaceService newParentService;
            if (isInTrash(service)) {
                applyExpiry(doc, true);
                newParentService = service;
            } else if (doc.record.stale) {
                newParentService = trash;
            } else {
                newParentService = service;
            }
            // The current database must be a CloudWorkspaceService or null; any other type fails
            // this cast.
            CloudWorkspaceService dbParent = (CloudWorkspaceService) doc.document.getDatabase();
            if (newParentService != dbParent) {
                updateDatabaseForDocument(doc.document, Map.of(), dbParent, newParentService, false, false, printMethodsToBeRun);
            }
        }
    }

    /**
     * Re-parents each other top-level trashed folder under its matching folder in the new copy,
     * when newTree has one. The candidates are collected into a list first because copyFolderTree
     * removes each moved folder from the trash root while the loop runs.
     */
    private void moveTrashedChildren(CloudWorkspaceService newTree) {
        CloudWorkspaceService trashedRoot = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        for (CloudWorkspaceService trashedService : trashedRoot.getChildServices().stream()
                .filter(service -> !service.getFolderId().equals(newTree.getFolderId()))
                .collect(Collectors.toList())) {
            CloudWorkspaceService copy = newTree.findMatchingParent(trashedService);
            if (copy != null) {
                copyFolderTree(copy, trashedService);
            }
        }
    }


    // ***********************************
    // Document methods
    // ***********************************

    public void deleteDocument(UUID docId, boolean permanently, NamedRunnableList printMethodsToBeRun) {
        // Only a document in the FOUND state is processed; NOT_FOUND, DELETED and UPLOADING only
        // log and return. The folder count drops by one immediately under the lock, while removal
        // from the folder view, any unregistering, and the change of database are deferred to the
        // runnable. A soft delete moves the document to its folder's database root; a permanent
        // delete sets the database to null.
        Preconditions.checkNotNull(docId);
        assertLockHeld();

        CloudLocalDocumentState docState = getDocumentState(docId);

        AnnotatedPluginDocument foundDocument = null;
        switch (docState.tag) {
            case FOUND -> foundDocument = docState.getDocument();
            case NOT_FOUND -> {
                Logs.warning("Cloud: Cannot process document deletion because it was not found locally. docId=" + docId);
                return;
            }
            case DELETED -> {
                Logs.warning("Cloud: Cannot process document deletion because it was already deleted. docId=" + docId);
                return;
            }
            case UPLOADING -> {
                Logs.warning("Cloud: Cannot process document deletion because it is still being uploaded. docId=" + docId);
                return;
            }
            default -> {
            }
        }

        final AnnotatedPluginDocument document = foundDocument;
        // Permanent deletions are registered for the lineage clean-up to ignore before any state
        // changes.
        if (permanently) {
            ParentDescendantUtilities.addDeletedDocumentToIgnoreDuringLineageCleanUps(document);
        }

        CloudWorkspaceService documentFolder = getDocumentFolder(document);
        // Reaching here means the document's database is not a cloud folder; the assertion flags
        // it when assertions are on, and the method returns either way.
        if (documentFolder == null) {
            assert false : "Document " + docId + " was not part of a CloudWorkspaceService, was in " + document.getDatabase();
            return;
        }

        final String logMessage = document.getName() + " (id=" + docId + "), permanent=" + permanently;
        if (CloudPreferences.isDebugLoggingEnabled()) {
            Logs.info("Cloud: Processing document deletion for '" + logMessage + "'");
        }

        folderCounts.mergeCount(documentFolder, -1, Integer::sum);
        // This runs later, outside the caller's synchronized block, so each registry call takes
        // the state lock itself. For a permanent delete the document is unregistered before its
        // database is cleared and released after it.
        printMethodsToBeRun.add("processDeleteDocument.finalizer", () -> {
            // The second argument is false only for FolderViewDocument documents.
            documentFolder.onDocumentRemoved(document, !FolderViewDocument.class.isAssignableFrom(document.getDocumentClass()));
            if (permanently) {
                synchronized (getStateLock()) {
                    documentRegistry.unregisterDocument(document);
                }
            }

            WritableDatabaseService newDatabase = permanently ? null : documentFolder.getDatabaseRoot();
            document.setDatabase(newDatabase);
            logDatabaseChange(document, documentFolder, newDatabase, "doRemoveDocument.setDatabase");
            if (permanently) {
                synchronized (getStateLock()) {
                    documentRegistry.releaseDocument(document);
                }
            }

            if (CloudPreferences.isDebugLoggingEnabled()) {
                if (documentFolder.isHidden()) {
                    Logs.info("Cloud: Removed a local document from hidden folder. '" + logMessage + "'");
                } else if (documentFolder == rootService) {
                    Logs.info("Cloud: Removed a hidden local document from root folder. '" + logMessage + "'");
                }
            }
        });
    }

    /**
     * A null provider means only the record changed, so the record is replaced and the document
     * must already be registered (checkNotNull fails otherwise); with a provider the full document
     * is updated. Applying the update to the document itself is deferred and takes the lock when
     * it runs.
     */
    public void saveDocument(AnnotatedPluginDocument document, FolderContext documentInfo, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();

        boolean metadataOnly;
        if (documentInfo.provider == null) {
            metadataOnly = true;
            documentRegistry.updateRecord(document, documentInfo.record);
            LocalDocument docDetails = documentRegistry.getLocalDocument(document);
            Preconditions.checkNotNull(docDetails);
        } else {
            metadataOnly = false;
            documentRegistry.updateDocument(document, documentInfo.record, documentInfo.provider);
        }

        printMethodsToBeRun.add("processSaveDocument", () -> {
            synchronized (getStateLock()) {
                documentInfo.applyUpdate(document);
            }
        });

        if (CloudPreferences.isDebugLoggingEnabled()) {
            var state =  getDocumentState(documentInfo.record.id);
            // With debug logging on, this checks that the save left the document in the FOUND
            // state.
            assert state.tag == CloudLocalDocumentState.Tag.FOUND : state.tag;
            Logs.info("Cloud: Saved document " + state.getLocalDocument().getName() + " (metadataOnly=" + metadataOnly + ")");
        }
    }

    /**
     * Moves a document within the in-memory cloud workspace and updates all relevant bookkeeping
     * <p>
     * Note that this will not generate a new copy of the document described by the given {@code docId}, and its
     * document id will remain the same
     *
     * @param target details about the move operation
     * @param printer notification printer
     * @return whether the database of the document changed
     */
    public boolean moveDocument(SyncTarget target, NamedRunnableList printer) {
        // Only a FOUND document is moved; any other state logs and returns false. The move is
        // recorded in the registry before the database changes. The result compares the old and
        // new database instances, so a move that lands in the same service returns false.
        assertLockHeld();

        DocumentRecord record = target.record;
        CloudLocalDocumentState sourceState = getDocumentState(record.id);
        if (sourceState.tag != CloudLocalDocumentState.Tag.FOUND) {
            Logs.warning("Cloud: Cannot move a document because the source document does not exist in local data manager (document '" + record.id + "' not found)");
            return false;
        }

        LocalDocument sourceDoc = sourceState.getLocalDocument();
        DatabaseService oldDatabase = sourceDoc.getDocument().getDatabase();

        // Record the document move
        documentRegistry.recordMove(sourceDoc, target);

        // The target folder comes from resolveFolderId, the record's isPublic value is passed as
        // the recursive flag, and its stale flag as soft.
        DatabaseService newDatabase = moveDocumentToFolder(sourceDoc.document, Map.of(), resolveFolderId(record), true, record.isPublic, printer, record.stale);

        return oldDatabase != newDatabase;
    }

    /**
     * Acts only when the document is FOUND and currently sits in the folder parentId. The record
     * is then rebuilt with a null first argument and otherwise the same values, and the document
     * is re-placed with a null parent id. moveDocumentToFolder maps that to the root folder, or to
     * the trash when the record is stale.
     */
    public void refreshDocumentParent(UUID documentId, UUID parentId, NamedRunnableList printMethodsToBeRun) {
        Preconditions.checkNotNull(documentId);
        Preconditions.checkNotNull(parentId);
        Preconditions.checkNotNull(printMethodsToBeRun);

        CloudLocalDocumentState documentState = documentRegistry.getStateById(documentId);
        if (documentState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }

        AnnotatedPluginDocument document = documentState.getDocument();
        CloudWorkspaceService service = getDocumentFolder(document);
        if (service != null && service.getFolderId().equals(parentId)) {
            LocalDocument oldVal = documentState.getLocalDocument();
            DocumentRecord rec = new DocumentRecord(null, documentId, oldVal.record.size, oldVal.record.timestamp, oldVal.record.isPublic, oldVal.record.documentInfo, oldVal.record.stale);
            documentRegistry.updateRecord(document, rec);

            moveDocumentToFolder(document, Map.of(), null, false, false, printMethodsToBeRun, rec.stale);
        }
    }

    // ***********************************
    // Tree manipulation methods
    // ***********************************

    private CloudWorkspaceService copyFolderTree(CloudWorkspaceService newParent, CloudWorkspaceService oldRoot) {
        // Copies a subtree iteratively from (target, source) pairs. Each copy gets a name made
        // unique among the children already in its target, and the copy's parent id is null when
        // its target is the trash root. The original subtree is then removed, and only after that
        // is the copied root attached to newParent. When newParent is null the copied root is
        // returned detached and keeps its stored name.
        assertLockHeld();
        CloudWorkspaceService copiedRoot = null;
        Stack<Pair<CloudWorkspaceService, CloudWorkspaceService>> stack = new Stack<Pair<CloudWorkspaceService, CloudWorkspaceService>>();
        stack.push(new Pair<CloudWorkspaceService, CloudWorkspaceService>(newParent, oldRoot));
        while (!stack.isEmpty()) {
            Pair<CloudWorkspaceService, CloudWorkspaceService> next = stack.pop();

            CloudWorkspaceService copyTo = next.getItemA();
            CloudWorkspaceService copyFrom = next.getItemB();
            // The copied name is made unique against the current children of the target folder
            UUID parentId = copyTo != null && !copyTo.isDeletedItemsRootFolder() ? copyTo.getFolderId() : null;
            String rootName = copyFrom.getStoredName();

            // uniqueFolderName returns null when the stored name is still free in the target, and
            // that null is what copyWith receives in that case.
            CloudWorkspaceService copiedFrom = CloudWorkspaceService.copyWith(copyFrom, copyTo == null ? rootName : uniqueFolderName(copyTo, rootName), parentId);
            if (copiedRoot == null) {
                copiedRoot = copiedFrom;
            }
            // The copied root is skipped here and attached after the loop; every deeper copy is
            // attached to its freshly copied parent, so siblings that share a name receive
            // suffixes.
            if (copyTo != null && copyTo != newParent) {
                copyTo.addChildService(copiedFrom);
            }

            for (CloudWorkspaceService service : copyFrom.getChildServices()) {
                stack.push(new Pair<>(copiedFrom, service));
            }
        }

        // removeFolder resolves the old root by id, and this happens before the copy is attached,
        // so the lookup runs while only the original subtree is in the tree; it also unregisters
        // the old ids and drops their cached counts.
        removeFolder(oldRoot.getFolderId());
        if (newParent != null) newParent.addChildService(copiedRoot);
        return copiedRoot;
    }

    /**
     * Returns null when the name is free. Otherwise it tries suffixes until one is free: with
     * "Data" and "Data (1)" taken, the result is "Data (2)".
     */
    @Nullable
    private String uniqueFolderName(CloudWorkspaceService parent, String originalFolderName) {
        String tempFolderName = originalFolderName;
        long index = 0;
        while (true) {
            Optional<CloudWorkspaceService> maybeClone = parent.findChildByName(tempFolderName);
            if (maybeClone.isEmpty()) {
                break;
            }
            index += 1;
            tempFolderName = originalFolderName + " (" + index + ")";
        }
        return tempFolderName.equals(originalFolderName) ? null : tempFolderName;
    }

    /**
     * Handles a folder found inside the trash. The path from the trash root to the folder is
     * looked up; a null path, or a top node with no matching folder in the root tree, throws
     * RefreshNeededException. The other children of every ancestor on that path, and the folder's
     * own children, are copied directly under the trash root. Then the path's first entry, or the
     * folder itself when the path is empty, is copied under its matching folder in the main tree.
     */
    private void trashFolder(CloudWorkspaceService trashedService) throws RefreshNeededException {
        CloudWorkspaceService trash = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        List<CloudWorkspaceService> parents = trash.findPathTo(trashedService);
        if (parents != null) {
            // Move the other children of the old parents into the trash
            for (CloudWorkspaceService oldParent : parents) {
                Collection<CloudWorkspaceService> children = oldParent.getChildServices();
                for (CloudWorkspaceService child : children) {
                    if (!parents.contains(child) && !child.getFolderId().equals(trashedService.getFolderId())){
                        copyFolderTree(trash, child);
                    }
                }
            }

            // Just reparent the children of the trashed folder
            for (CloudWorkspaceService child : trashedService.getChildServices()) {
                copyFolderTree(trash, child);
            }

            CloudWorkspaceService targetNode = parents.isEmpty() ? trashedService : parents.get(0);
            CloudWorkspaceService clone = rootService.findMatchingParent(targetNode);
            if (clone != null) {
                copyFolderTree(clone, targetNode);
                return;
            }
        }
        throw new RefreshNeededException();
    }

    /**
     * Reconciles one folder DTO. A null DTO returns null. A parent that is unknown or cannot be
     * resolved leaves the folder untouched; the assertion expects that to happen only after close.
     * An unknown folder is created under the resolved parent. A folder whose placement changed is
     * copied under the new parent, and in that case the DTO's field updates are not applied by
     * this call. Otherwise the fields are merged by applyFolderUpdate.
     */
    public CloudWorkspaceService updateFolder(FolderDto newFolderDto, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();
        if (newFolderDto == null) return null;

        CloudWorkspaceService localFolder = findService(newFolderDto.id).orElse(null);
        CloudWorkspaceService oldParent =  rootService.findParentOf(localFolder);

        Optional<CloudWorkspaceService> maybeParent = findService(newFolderDto.parentId);
        if (maybeParent.isEmpty()) {
            // The assertion passes only when the manager is closed, so with assertions on, an
            // unknown parent is an error while the manager is open.
            assert closed: "Tried to process an updated folder (" + newFolderDto.id + ") pointing to a non-existent parent (" + newFolderDto.parentId + ")";
            return localFolder;
        }

        // For a public folder this reroutes the parent to the trash root unless the listed parent
        // is already in the trash.
        CloudWorkspaceService updatedParent = resolveParent(newFolderDto.id, newFolderDto);
        if (updatedParent == null) {
            assert closed: "Tried to process an updated folder (" + newFolderDto.id + ") pointing to a non-existent parent (" + newFolderDto.parentId + ")";
            return localFolder;
        }

        // Update the local copy
        if (localFolder == null) {
            // The name is uniquified only when the parent is the trash root or inside the trash.
            Identifier descriptor = createFolderDescriptor(newFolderDto, updatedParent);

            CloudWorkspaceService created = CloudWorkspaceService.create(newFolderDto.id, newFolderDto.parentId, getRootService().getClient(), newFolderDto.remoteUpdateTime,
                    descriptor, newFolderDto.folderPermissions, newFolderDto.viewDocumentDetails.document, newFolderDto.color, newFolderDto.isShared);
            updatedParent.addChildService(created);
            return created;
        }


        // If the folder moved, copy its tree under the new parent
        if (folderNeedsUpdate(localFolder, oldParent, updatedParent, newFolderDto)) {
            return copyFolderTree(updatedParent, localFolder);
        }

        applyFolderUpdate(localFolder, newFolderDto, printMethodsToBeRun);
        return localFolder;
    }

    /**
     * Inside the trash a clashing name keeps its original label and carries the unique form
     * separately: with "Data" already present, the result is ("Data", "Data (1)"). Outside the
     * trash, or when the name is free, the second value is null.
     */
    private Identifier createFolderDescriptor(FolderDto newFolderDto, CloudWorkspaceService parent) {
        String folderName = newFolderDto.folderName;

        final boolean shouldUniquify = parent.isDeletedItemsRootOrChildFolder();
        String uniquified = shouldUniquify ? uniqueFolderName(parent, folderName) : null;
        String parenthetical = null;
        if (uniquified != null && !uniquified.equals(folderName)) {
            parenthetical = uniquified;
        }

        return new Identifier(folderName, parenthetical);
    }

    /**
     * Does nothing when the folder or the new parent is unknown, including in the registry. A
     * parent change copies the subtree under the parent (which must be in the tree, or
     * findParentForFolder throws), re-parents trashed folders onto it, and re-places every
     * document. A name change is then applied with the local clock as its update time, so a later
     * DTO carrying an older remote time is ignored by applyFolderUpdate.
     */
    public void renameFolder(UUID folderId, UUID parentId, String newName, NamedRunnableList printMethodsToBeRun) {
        CloudWorkspaceService folderService = findAnyService(folderId).orElse(null);
        if (folderService == null) return;

        // Parent does not exist locally
        CloudWorkspaceService parentService = findAnyService(parentId).orElse(null);
        if (parentService == null) return;

        final CloudWorkspaceService updatedService;
        if (!Objects.equals(parentId, folderService.getParentFolderId())) {
            // With a null isPublic, findParentForFolder keeps the given parent, since a parent in
            // the trash is never rerouted.
            CloudWorkspaceService oldParent = findParentForFolder(folderId, parentId, null);

            CloudWorkspaceService copy = copyFolderTree(oldParent, folderService);
            moveTrashedChildren(copy);

            refreshAllDocuments(printMethodsToBeRun);
            updatedService = copy;
        } else {
            updatedService = folderService;
        }

        // Name has changed
        if (!updatedService.getFolderName().equals(newName)) {
            updatedService.setIdentifier(new Identifier(newName));
            updatedService.setRemoteUpdateTime(Instant.now());
            printMethodsToBeRun.add("refreshFolderNameOnly for " + updatedService.getDebugName(), () -> updatedService.refreshFolderName());
        }
    }

    /**
     * Passes the DTO's isPublic flag, so a public folder is placed in the trash unless its listed
     * parent is already there.
     */
    private CloudWorkspaceService resolveParent(UUID id, FolderDto folderDto) {
        return findParentForFolder(id, folderDto.parentId, folderDto.isPublic);
    }

    /**
     * The parent must be in the tree, or IllegalStateException is thrown. A null isPublic defaults
     * to whether the parent is in the trash. A public folder whose parent lies outside the trash
     * gets the trash root instead. Example: isPublic true with a normal parent gives the trash
     * root; isPublic false gives the parent unchanged.
     */
    private CloudWorkspaceService findParentForFolder(UUID folderId, UUID parentId, Boolean isPublic) {
        CloudWorkspaceService parent = findService(parentId).orElseThrow(() -> new IllegalStateException("Did not expect the folder service for the parent of " + folderId + " (" + parentId + ") to be null"));
        boolean publicFolder = isPublic == null ? isInTrash(parent) : isPublic;
        CloudWorkspaceService trash = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        if (publicFolder && !isInTrash(parent)) {
            parent = trash;
        }
        return parent;
    }

    /**
     * Decides whether a folder must be copied to a new place rather than updated in place. It is
     * copied when it has no old parent, or when its trash membership differs from the DTO's
     * isPublic. Inside the trash it is also copied when exactly one of the old and new parents is
     * the trash root. Both being the trash root keeps it in place. Otherwise the old parent id is
     * compared with the DTO's parent id.
     */
    private boolean folderNeedsUpdate(CloudWorkspaceService localFolder, CloudWorkspaceService oldParent, CloudWorkspaceService newParent, FolderDto updatedDetails) {
        if (oldParent == null) return true;

        boolean localInTrash = isInTrash(localFolder);
        if (localInTrash != updatedDetails.isPublic) return true;
        boolean oldParentInTrash = ServiceChecks.isTrash(oldParent);
        boolean newParentInTrash = ServiceChecks.isTrash(newParent);

        if (localInTrash) {
            if (oldParentInTrash != newParentInTrash) return true;
            if (newParentInTrash) return false;

            boolean oldParentIsRoot = isInTrash(oldParent);
            boolean newParentsIsRoot = isInTrash(newParent);
            if (oldParentIsRoot != newParentsIsRoot) return true;
        }

        assert !oldParentInTrash && !newParentInTrash : "Expected neither old nor new parent services to be the trash:  old="+oldParentInTrash+", new="+newParentInTrash;
        return !Objects.equals(oldParent.getFolderId(), updatedDetails.parentId);
    }

    /**
     * Delegates to ServiceChecks.isWithin with the trash root as the container.
     */
    public boolean isInTrash(CloudWorkspaceService service) {
        CloudWorkspaceService trash = (CloudWorkspaceService) rootService.getDeletedItemsRootService();
        return ServiceChecks.isWithin(trash, service);
    }

    /**
     * Every known folder except the root starts as a removal candidate. The snapshot is walked
     * from the root, and each listed child is updated or created and removed from the candidates.
     * The walk descends only into children that have their own entry in the snapshot. Candidates
     * left at the end are removed unless their remote update time is later than the snapshot's.
     * Example: a folder updated at 15 survives a snapshot taken at 10.
     */
    public void syncFolderHierarchy(SyncSnapshot snapshot, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();
        // These are the folders locally that no longer show online and should be trashed.
        Set<UUID> foldersToTrash = new HashSet<>(listServiceIds());
        foldersToTrash.remove(getRootId());

        Stack<CloudWorkspaceService> workspaceServices = new Stack<>();
        // This local shadows the field with the same root service.
        CloudWorkspaceService rootService = getRootService();
        workspaceServices.push(rootService);
        while (!workspaceServices.isEmpty()) {
            CloudWorkspaceService parentService = workspaceServices.pop();
            for (FolderDto childFolderDto : snapshot.foldersByParent.get(parentService.getFolderId())) {
                UUID id = childFolderDto.id;
                foldersToTrash.remove(id);
                // updateFolder may return a copy when the folder moved, and that copy is what gets
                // pushed so its children are matched under their new place.
                CloudWorkspaceService updated = updateFolder(childFolderDto, printMethodsToBeRun);
                if (updated != null && snapshot.foldersByParent.containsKey(id)) {
                    workspaceServices.push(updated);
                }
            }
        }

        for (UUID folderId : foldersToTrash) {
            Optional<CloudWorkspaceService> maybeService = findService(folderId);
            if (maybeService.isEmpty()) {
                continue;
            }
            CloudWorkspaceService service = maybeService.get();
            if (service.getRemoteUpdateTime().isAfter(snapshot.remoteUpdateTime)) {
                // Service is newer than snapshot, so don't remove it
                continue;
            }
            // Detaches from the parent first; removeFolder then unregisters the whole subtree.
            service.findParent().ifPresent(parent -> parent.removeChildService(service));
            removeFolder(folderId);
        }

        if (CloudPreferences.isDebugLoggingEnabled()) {
            Logs.info("Cloud: Folder hierarchy updated");
        }
    }

    /**
     * Merges one folder subtree from a projection. When the given parent is not in the tree, the
     * subtree root itself is created with createFolder, which needs its own parent to exist or it
     * throws, and the walk starts from it. The root DTO is then reconciled, and the walk descends
     * like syncFolderHierarchy. Nothing is removed here.
     */
    public void addFolderSubtree(FolderDto subtreeRootDto, SyncSnapshot updateProjection, UUID newFolderParentId, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();

        Stack<CloudWorkspaceService> workspaceServices = new Stack<>();
        Optional<CloudWorkspaceService> maybeParent = findService(newFolderParentId);
        if (maybeParent.isEmpty()) {
            maybeParent = Optional.of(createFolder(subtreeRootDto, printMethodsToBeRun));
        }
        workspaceServices.push(maybeParent.get());
        updateFolder(subtreeRootDto, printMethodsToBeRun);

        while (!workspaceServices.isEmpty()) {
            CloudWorkspaceService parentService = workspaceServices.pop();
            for (FolderDto childFolderDto : updateProjection.foldersByParent.get(parentService.getFolderId())) {
                UUID id = childFolderDto.id;
                CloudWorkspaceService updated = updateFolder(childFolderDto, printMethodsToBeRun);
                if (updated != null && updateProjection.foldersByParent.containsKey(id)) {
                    workspaceServices.push(updated);
                }
            }
        }
    }

    /**
     * The registry records the folder id for the document; its database is not changed here.
     */
    public void setDocumentFolder(AnnotatedPluginDocument document, UUID serviceId) {
        assertLockHeld();
        documentRegistry.assignFolder(document, serviceId);
    }

    /**
     * Turns an UPLOADING entry into a registered document. The target folder comes from
     * resolveFolderId and may also be found in the registry; if it is unknown,
     * RequestExecutionException is thrown before anything changes. Applying the update to the
     * document is deferred, and the document is then placed with the hierarchy treated as synced
     * and the record's isPublic as the recursive flag.
     */
    public LocalDocument completeDocumentUpload(FolderContext documentInfo, Map<String, Object> documentFieldChanges, NamedRunnableList printer) throws RequestExecutionException {
        Preconditions.checkNotNull(documentInfo);
        assertLockHeld();

        UUID localFolderId = resolveFolderId(documentInfo.record);
        Logs.info("Completed upload of " + documentInfo.record.id + " to " + documentInfo.record.parentId + " prime parent id " + localFolderId);
        var parent = findAnyService(localFolderId);
        if (parent.isEmpty()) {
            throw new RequestExecutionException("No local parent folder for document " + documentInfo.record.id, false);
        }

        CloudLocalDocumentState docState = documentRegistry.getStateById(documentInfo.record.id);
        assert docState.tag == CloudLocalDocumentState.Tag.UPLOADING : "Must not be called when the document has already been created, got " + docState.tag;

        assert documentInfo.provider != null : "New documents must have an Element Provider";
        LocalDocument localDoc = documentRegistry.registerUploaded(documentInfo.record, documentInfo.provider);
        printer.add("registeredDocumentUploaded", () -> {
            synchronized (getStateLock()) {
                documentInfo.applyUpdate(localDoc.document);
            }
        });

        AnnotatedPluginDocument apd = localDoc.document;
        moveDocumentToFolder(apd, documentFieldChanges, localFolderId, true, documentInfo.record.isPublic, printer, documentInfo.record.stale);

        return localDoc;
    }

    /**
     * Requires that the document is not yet known (NOT_FOUND) and that a provider is present. The
     * document is created in the registry first and then placed; an empty result means its target
     * folder is unknown, although the document stays registered.
     */
    private Optional<AnnotatedPluginDocument> createLocalDocument(FolderContext documentInfo, boolean folderHierarchySynced, NamedRunnableList printer) throws RemoteObjectCorrupted {
        assertLockHeld();
        UUID documentId = documentInfo.record.id;

        CloudLocalDocumentState state = documentRegistry.getStateById(documentId);
        assert state.tag == CloudLocalDocumentState.Tag.NOT_FOUND : "Must not be called when the document has already been created got: " + state.tag;

        assert documentInfo.provider != null : "New documents must have an Element Provider";
        AnnotatedPluginDocument apd = documentRegistry.createDocument(documentInfo, printer);

        UUID localFolderId = resolveFolderId(documentInfo.record);
        CloudWorkspaceService folder = moveDocumentToFolder(apd, Map.of(), localFolderId, folderHierarchySynced, documentInfo.record.isPublic, printer, documentInfo.record.stale);
        if (folder == null) {
            return Optional.empty();
        }
        return Optional.of(apd);
    }

    /**
     * Updates only a FOUND document, treating the hierarchy as synced and the change as not coming
     * from the socket.
     */
    public void updateExistingDocument(FolderContext documentInfo, NamedRunnableList printer) {
        assertLockHeld();
        CloudLocalDocumentState state = documentRegistry.getStateById(documentInfo.record.id);
        if (state.tag != CloudLocalDocumentState.Tag.FOUND) {
            // We can't update a document that doesn't exist
            return;
        }

        LocalDocument localDocument = state.getLocalDocument();
        updateDocument(localDocument, documentInfo, true, false, printer);
    }

    /**
     * Socket-driven updates are first queued in pendingUpdates under the document's URN. The
     * assertions require the registry to map the record id to this same document in a state that
     * is not DELETED, NOT_FOUND or UPLOADING. The registry entry is replaced, the document is
     * re-placed, and the content change plus applyUpdate are deferred and run under the lock. The
     * returned LocalDocument is the registry's new entry.
     */
    private LocalDocument updateDocument(LocalDocument localDocument, FolderContext documentInfo, boolean folderHierarchySynced, boolean fromSocket, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();
        Preconditions.checkNotNull(localDocument, "Must pass in an existing document");
        URN urn = new URN(localDocument.document.getURN());

        if (fromSocket) {
            pendingUpdates.queueOperation(urn, documentInfo);
        }

        // Compare to the cached data
        AnnotatedPluginDocument document = localDocument.getDocument();
        CloudLocalDocumentState currentLocalStateOfDocument = documentRegistry.getStateById(documentInfo.record.id);

        assert currentLocalStateOfDocument.tag != CloudLocalDocumentState.Tag.DELETED;
        assert currentLocalStateOfDocument.tag != CloudLocalDocumentState.Tag.NOT_FOUND;
        assert currentLocalStateOfDocument.tag != CloudLocalDocumentState.Tag.UPLOADING;
        assert currentLocalStateOfDocument.getDocument() == document : "Cloud document doesn't match local copy";

        assert documentInfo.provider != null : "Document updates must have an Element Provider";
        LocalDocument newDocument = documentRegistry.updateDocument(document, documentInfo.record, documentInfo.provider);

        moveDocumentToFolder(document, Map.of(), resolveFolderId(documentInfo.record), folderHierarchySynced, documentInfo.record.isPublic, printMethodsToBeRun, documentInfo.record.stale);

        printMethodsToBeRun.add("processUpdateDocument", () -> {
            synchronized (getStateLock()) {
                document.documentChanged(documentInfo.xml);
                documentInfo.applyUpdate(document);
            }
        });

        return newDocument;
    }


    /**
     * A null newParentId means the root folder. A soft move keeps a document whose parent is in
     * the trash inside that parent and sends any other to the trash root; a non-soft move goes to
     * the parent, which must not be in the trash. If the parent is unknown, the target is null:
     * the document is still removed from its old folder and null is returned. If it is already in
     * the target and its database matches, nothing changes and the target is returned.
     */
    @Nullable
    public CloudWorkspaceService moveDocumentToFolder(AnnotatedPluginDocument document, Map<String, Object> documentFieldChanges, UUID newParentId, boolean folderHierarchySynced, boolean recursive, NamedRunnableList printMethodsToBeRun, boolean soft) {
        String docDebugName = describeDocument(document);

        // Get old and new folders
        UUID newParentIdChecked = Objects.requireNonNullElse(newParentId, getRootId());
        CloudWorkspaceService oldFolder = getDocumentFolder(document);

        CloudWorkspaceService newService = null;
        Optional<CloudWorkspaceService> parent = findAnyService(newParentIdChecked);
        if (parent.isPresent()) {
            CloudWorkspaceService service = parent.get();
            if (soft) {
                if (isInTrash(service)) {
                    // If the parent itself is in the trash, we can mark this document as trashed.
                    newService = service;
                } else {
                    // Move it into the trash root folder.
                    newService = (CloudWorkspaceService) getRootService().getDeletedItemsRootService();
                }
            } else {
                assert !isInTrash(service) : "A document ("+docDebugName+") was not soft-deleted but its parent (" + service.getFolderId() + ") was.";
                newService = parent.get();
            }
        } else {
            Logs.warning("Cloud: Skipped updating database for document " + docDebugName + " because new parent folder is not known locally");
        }

        // Both the folder comparison and the database identity must hold, because a hidden folder
        // sets the database to the root service rather than to itself.
        if (sameFolder(oldFolder, newService) && document.getDatabase() == newService) {
            if (CloudPreferences.isDebugLoggingEnabled()) {
                Logs.info("Cloud: Skipped updating database for document " + docDebugName + " because it has not changed. Currently: " + (document.getDatabase() == null ? "null" : document.getDatabase().getFullPath()));
            }
            return newService;
        }

        newService = updateDatabaseForDocument(document, documentFieldChanges, oldFolder, newService, recursive, folderHierarchySynced, printMethodsToBeRun);

        return newService;
    }


    /**
     * Removes the document from the old folder even when the new one is unknown, in which case it
     * returns null. A non-recursive move shifts the counts: moving from A to B gives A -1 and B
     * +1. A recursive move skips the counts, the view insertion and the property callbacks. The
     * view insertion also needs folderHierarchySynced. A hidden target makes the root service the
     * document's database, while counts and callbacks still use the hidden folder.
     */
    private CloudWorkspaceService updateDatabaseForDocument(AnnotatedPluginDocument document, Map<String, Object> documentFieldChanges, @Nullable CloudWorkspaceService oldService, @Nullable CloudWorkspaceService newService, boolean recursive, boolean folderHierarchySynced, NamedRunnableList printMethodsToBeRun) {
        // Remove the document from its old folder, even if the new folder is not known
        if (oldService != null) {
            if (!recursive) {
                folderCounts.mergeCount(oldService, -1, Integer::sum);
            }
            // The removal runnable is queued before the add runnables below.
            printMethodsToBeRun.add("updateDatabaseForDocument.removeDocumentFromOldFolder for " + oldService.getDebugName(), () -> oldService.onDocumentRemoved(document, folderHierarchySynced));
        }

        if (newService == null) {
            // The new folder is not known locally
            return null;
        }

        if (!recursive) {
            folderCounts.mergeCount(newService, 1, Integer::sum);
        }
        // Hidden folders never become a document's database; the root service stands in for them.
        document.setDatabase(newService.isHidden() ? getRootService() : newService);
        logDatabaseChange(document, oldService, newService, "doAddDocument.setDatabase");

        if (!recursive && folderHierarchySynced) {
            printMethodsToBeRun.add("updateDatabaseForDocument.addDocumentToNewFolder.mutateFolderView for " + newService.getDebugName(), () -> {
                newService.addToFolderView(document, documentFieldChanges);
            });
        }

        if (!recursive && !newService.isHidden()) {
            printMethodsToBeRun.add("updateDatabaseForDocument.addDocumentToNewFolder.notifyRetrieveCallbacks for " + newService.getDebugName(), () -> {
                newService.onDocumentPropertiesChanged(document, documentFieldChanges);
            });
        }

        if (CloudPreferences.isDebugLoggingEnabled()) {
            Logs.info("Cloud: Updated database for document " + describeDocument(document) + " - "
                    + "oldFolder=" + (oldService == null ? null : oldService.getName()) + ", "
                    + "newFolder=" + newService.getName() + ")");
        }

        return newService;
    }


    /**
     * Formats the name and URN used in log messages.
     */
    private static String describeDocument(AnnotatedPluginDocument document) {
        return (document.getName() + " (urn=" + document.getURN()) + ")";
    }


    /**
     * Two nulls count as the same and one null as different. Two trash roots count as the same,
     * and a trash root never matches any other folder. Otherwise the folder ids are compared with
     * ==.
     */
    private boolean sameFolder(@Nullable CloudWorkspaceService folder1, @Nullable CloudWorkspaceService folder2) {
        if (folder1 == null || folder2 == null) {
            return folder1 == folder2;
        }

        boolean left = folder1.isDeletedItemsRootFolder();
        boolean right = folder2.isDeletedItemsRootFolder();
        return (!left && !right) ?
                folder1.getFolderId() == folder2.getFolderId() :
                left == right;
    }

    /**
     * Creates the local document when it is missing, so the result is empty only while it is
     * uploading or when its folder is unknown.
     */
    public Optional<AnnotatedPluginDocument> fetchDocument(FolderContext documentInfo, NamedRunnableList printer) throws RemoteObjectCorrupted {
        return resolveDocument(documentInfo, printer, true, false);
    }

    /**
     * Updates an existing document but never creates a missing one.
     */
    public void ensureDocument(FolderContext documentInfo, NamedRunnableList printer) throws RemoteObjectCorrupted {
        resolveDocument(documentInfo, printer, false, false);
    }

    /**
     * An uploading document gives empty. A known document is updated only when its size grew, its
     * parent id changed or its deleted flag changed; example: 100 to 120 bytes triggers an update,
     * 120 to 100 does not. A missing document is created only when initialize is set. Both callers
     * pass false for folderHierarchySynced, and updates made here count as socket-driven.
     */
    private Optional<AnnotatedPluginDocument> resolveDocument(FolderContext documentInfo, NamedRunnableList printer, boolean initialize, boolean folderHierarchySynced) throws RemoteObjectCorrupted {
        UUID documentId = documentInfo.record.id;

        CloudLocalDocumentState doc = documentRegistry.getStateById(documentId);
        LocalDocument localDocument = doc.tag == CloudLocalDocumentState.Tag.FOUND ? doc.getLocalDocument() : null;

        AnnotatedPluginDocument apd;
        boolean hasDocument = localDocument != null;
        if (doc.tag != CloudLocalDocumentState.Tag.UPLOADING) {
            if (hasDocument) {
                assert localDocument != null;
                assert documentInfo != null;

                var prevRecord = localDocument.record;
                var newRecord = documentInfo.record;

                boolean contentsChanged = prevRecord.size < newRecord.size;
                boolean parentChanged = !Objects.equals(prevRecord.documentInfo.getParentID(), newRecord.documentInfo.getParentID());
                boolean isDeletion = !Objects.equals(prevRecord.documentInfo.isDeleted(), newRecord.documentInfo.isDeleted());

                if (contentsChanged || parentChanged || isDeletion) {
                    apd = updateDocument(localDocument, documentInfo, folderHierarchySynced, true, printer).document;
                } else {
                    apd = localDocument.document;
                }
            } else {
                if (initialize) {
                    assert documentInfo != null;
                    apd = createLocalDocument(documentInfo, folderHierarchySynced, printer).orElse(null);
                } else {
                    apd = null;
                }
            }
        } else {
            apd = null;
        }
        return Optional.ofNullable(apd);
    }

    /**
     * Asks the server to download one document by building its URN from the id, whatever its local
     * state.
     */
    public void requestDocument(UUID documentId) throws RequestExecutionException {
        DownloadDocumentsRequest r = new DownloadDocumentsRequest(ProgressListener.EMPTY, new URN[] {UrnUtilities.makeFromUuid(documentId)});
        rootService.getClient().execute(r);
    }

    /**
     * Requests the download for any state other than NOT_FOUND, which includes UPLOADING and
     * DELETED.
     */
    public void requestDocumentIfKnown(UUID documentId) throws RequestExecutionException {
        CloudLocalDocumentState doc = documentRegistry.getStateById(documentId);
        if (doc.tag != CloudLocalDocumentState.Tag.NOT_FOUND) {
            DownloadDocumentsRequest r = new DownloadDocumentsRequest(ProgressListener.EMPTY, new URN[] {UrnUtilities.makeFromUuid(documentId)});
            rootService.getClient().execute(r);
        }
    }

    /**
     * Caches the document against the folder id; nothing is cached after close.
     */
    public void addDocumentToFolder(AnnotatedPluginDocument document, UUID folderId) {
        assertLockHeld();
        if (closed) return;
        pendingUpdates.cacheDocument(document, folderId);
    }

    /**
     * Removes the given documents from the pending cache; nothing happens after close.
     */
    public void addDocuments(List<AnnotatedPluginDocument> documents, NamedRunnableList printMethodsToBeRun) {
        assertLockHeld();
        if (closed) return;

        pendingUpdates.uncacheDocuments(documents);
    }

    /**
     * Re-initializes the service registry with the batch's folders.
     */
    public void evictFolder(FolderBatch batch) {
        assertLockHeld();
        serviceLocator.initialize(batch.folders);
    }

    /**
     * Opens a profiling span that records the old and new database paths, written as "null" when
     * absent, with the document name and URN.
     */
    private void logDatabaseChange(AnnotatedPluginDocument document, DatabaseService oldDatabase, DatabaseService newDatabase, String operation) {
        String oldDatabasePath = oldDatabase != null ? oldDatabase.getFullPath() : "null";
        String newDatabasePath = newDatabase != null ? newDatabase.getFullPath() : "null";

        ProfileSpan span = session.cloudService.startSpan(operation, "setDatabase");
        span.setAttribute("Old database", oldDatabasePath);
        span.setAttribute("New database", newDatabasePath);
        span.setAttribute("Document Name", document.getName());
        span.setAttribute("Document URN", document.getURN().toString());
    }

    /**
     * Lookup in the entry map; an absent key gives empty.
     */
    public Optional<NamedEntry> findEntry(String key) {
        assertLockHeld();
        return Optional.ofNullable(entriesByKey.get(key));
    }

    /**
     * Replacing an entry under an existing key is expected only when the name is unchanged; the
     * assertion checks this when assertions are enabled.
     */
    public void addEntry(NamedEntry entry) {
        assertLockHeld();

        NamedEntry previous = entriesByKey.put(entry.key, entry);
        assert previous == null || previous.name.equals(entry.name);
    }

    public void removeEntry(String key) {
        assertLockHeld();
        entriesByKey.remove(key);
    }

    /**
     * Checked only when assertions are enabled; without them nothing enforces the lock.
     */
    private void assertLockHeld() {
        assert Thread.holdsLock(getStateLock()) : "Must be called while holding the state lock";
    }

    public CloudWorkspaceService getRootService() {
        return rootService;
    }

    /**
     * Sets the flag and clears the document registry under the lock; the folder tree, counts and
     * pending cache are kept.
     */
    public void close() {
        synchronized (getStateLock()) {
            closed = true;
            documentRegistry.clear();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public DocumentCache getPendingUpdates() {
        return pendingUpdates;
    }

    /**
     * A public record keeps its parent id as given, which may be null. A non-public record maps to
     * the root folder when its parent is known to the service registry, is null, or equals rootId;
     * otherwise it keeps its parent id. Example: a non-public record whose parent is registered in
     * serviceLocator resolves to getRootId().
     */
    public UUID resolveFolderId(DocumentRecord record) {
        if (record.isPublic) {
            return record.parentId;
        }
        if (serviceLocator.getAllServiceIds().contains(record.parentId)) {
            return getRootId();
        }
        if (record.parentId == null) {
            return getRootId();
        }
        if (record.parentId.equals(rootId)) {
            return getRootId();
        }
        return record.parentId;
    }

    @Nullable
    public CloudWorkspaceService findServiceByHandle(ElementKey elementKey) {
        assertLockHeld();
        return serviceLocator.getServiceByHandle(elementKey);
    }

    /**
     * Resolves by adding the reference to the registry, and returns what addService returns.
     */
    public CloudWorkspaceService findServiceByRef(FolderPair serviceRef) {
        assertLockHeld();
        return serviceLocator.addService(serviceRef);
    }

    /**
     * Reports the registry's initialized state.
     */
    public boolean hasPendingChanges() {
        assertLockHeld();
        return serviceLocator.isInitialized();
    }

    /**
     * Null both for a document with no database and for one whose database is not a cloud folder.
     */
    @Nullable
    private static CloudWorkspaceService getDocumentFolder(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        if (!(database instanceof CloudWorkspaceService)) {
            return null;
        }
        return (CloudWorkspaceService)database;
    }

    /**
     * The result's properties value is used as the folder id for finishFolderDeletion.
     */
    public void refreshFolderById(FolderProperties result, NamedRunnableList printer) {
        finishFolderDeletion(result.properties, printer);
    }

    /**
     * Keys must parse as UUIDs; a malformed key throws IllegalArgumentException and stops the
     * loop. Each listed document is marked stale, a non-null value is written to the expiry field,
     * and the document is re-placed, which moves it into the trash.
     */
    public void applySoftDeletionExpiry(Map<String, String> expiryDates, NamedRunnableList printer) {
        for (Map.Entry<String, String> update : expiryDates.entrySet()) {

            LocalDocument document = getDocumentState(UUID.fromString(update.getKey())).getLocalDocument();
            LocalDocument updated = applyExpiry(document, true);

            if (update.getValue() != null) {
                updated.getDocument().setFieldValue(SoftDeletionExpiry.FIELD, update.getValue());
            }

            refreshDocument(updated, printer);
        }
    }

    /**
     * A false flag clears the expiry field before the record's stale flag is set to the given
     * value. The registry returns a new LocalDocument, which callers must use from then on.
     */
    private LocalDocument applyExpiry(LocalDocument document, boolean expiry) {
        if (!expiry) {
            document.getDocument().setFieldValue(SoftDeletionExpiry.FIELD, null);
        }
        return documentRegistry.updateDocument(document.getDocument(), document.record.withStale(expiry), document.provider);
    }

    /**
     * Computes a hash of the local state of the workspace root folder and its children.
     */
    public int computeStateHash() {
        // Hashes only the root folder's own properties and its child service collection, so
        // changes deeper in the tree count only as far as the children's hash codes reflect them.
        CloudWorkspaceService rootService = getRootService();

        synchronized (getStateLock()) {
            AccessRights rights = rootService.getAccessRights();
            return Objects.hash(
                    rootService.getFolderId(),
                    rootService.getParentFolderId(),
                    rootService.getFolderName(),
                    Objects.hash(rights.canRead(), rights.canWrite(), rights.canShare()),
                    rootService.isDeleted(),
                    rootService.isShared(),
                    rootService.getChildServices()
            );
        }
    }
}
