package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusFolderManager;
import com.nordedex.plugins.cloud.database.GraphTraversal;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Receives folder events from the activity websocket, queues them and feeds them into the
 * {@link CloudWorkspaceManager2} as {@link StateAction} instances. The {@link FolderSyncScheduler} loads folder
 * hierarchies (periodically and on request) and the {@link SyncEventProcessor} applies the queued events.
 * <p>
 * This class also subscribes to and unsubscribes from folders on the activity websocket connection, which is done
 * on the processing end.
 * </p>
 */
public class WorkspaceSyncManager {
    /**
     * Holds both folder snapshots and websocket events, so folder syncs and live events are
     * applied in arrival order by a single consumer thread.
     */
    private final LinkedBlockingQueue<CallResult<? extends Marker>> eventQueue;
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final UUID rootFolderId;
    private final FolderSyncScheduler scheduler;
    private final SyncEventProcessor processor;
    private final CountDownLatch initialSyncLatch;  // Allows a time limited await for the initial sync

    public WorkspaceSyncManager(ActivityWebsocketClient client, NucleusFolderManager folderDatabase, CloudWorkspaceManager topWorkspaceManager) {
        rootFolderId = topWorkspaceManager.getWorkspaceId();
        eventQueue = new LinkedBlockingQueue<>();
        scheduler = new FolderSyncScheduler(client, topWorkspaceManager, folderDatabase, rootFolderId);
        processor = new SyncEventProcessor(client, topWorkspaceManager, rootFolderId);
        // The count of 2 is set against the two FullFolderUpdate events the processor sees at
        // startup: one from subscribe() and one from the first repeating or requested full sync;
        // the await returns true only after both have been processed.
        initialSyncLatch = new CountDownLatch(2);
    }

    public void start() {
        scheduler.subscribe();
        processor.start();
    }

    /**
     * @param timeout seconds to wait for sync to complete
     * @return true if the initial sync completed within the timeout
     */
    public boolean awaitInitialSync(int timeout) throws InterruptedException {
        return initialSyncLatch.await(timeout, TimeUnit.SECONDS);
    }

    public void requestFullSync() {
        if (!stopped.get()) {
            scheduleSync(rootFolderId);
        }
    }

    /**
     * Runs the sync on another thread, so the caller, often the event processor itself, never
     * blocks on the server request.
     */
    private void scheduleSync(UUID folderId) {
        if (!stopped.get()) {
            CloudThreadUtilities.schedule(() -> scheduler.syncFolder(folderId), 0, TimeUnit.MILLISECONDS);
        }
    }

    public void shutdown() {
        // Set before unsubscribing so that listeners and scheduled tasks already in flight see the
        // stop and don't queue or reschedule more work.
        stopped.set(true);
        scheduler.unsubscribe();
        processor.stop();
    }

    /**
     * Listens to the activity websocket, loads the folder hierarchy for folders (periodically and on request)
     * and sends it into the event queue for processing.
     */
    private class FolderSyncScheduler {
        private static final long DISCONNECTED_SECONDS = 60; // sync interval when disconnected
        private static final long CONNECTED_SECONDS = 600; // sync infrequently when connected
        private final ActivityWebsocketClient client;
        private final CloudWorkspaceManager workspace;
        private final NucleusFolderManager folderDatabase;
        private final UUID rootFolderId;
        private final AtomicBoolean connected = new AtomicBoolean(false);
        private ScheduledFuture<?> scheduledSync =  null;
        private final Listener<ActivityWebsocketClient.LogEntry> connectionListener = this::handleConnectionEvent;
        private final Listener<FolderEvent> folderListener = this::enqueueFolderChange;
        private final Listener<DocumentEvent> eventListener = this::enqueueSyncEvent;

        public FolderSyncScheduler(ActivityWebsocketClient client, CloudWorkspaceManager topWorkspaceManager,
                                   NucleusFolderManager folderDatabase, UUID rootFolderId) {
            this.client = client;
            this.workspace = topWorkspaceManager;
            this.folderDatabase = folderDatabase;
            this.rootFolderId = rootFolderId;
        }

        private void subscribe() {
            client.addActivityListener(connectionListener);
            client.addFolderEventListener(folderListener);
            client.addDocumentEventListener(eventListener);

            //sync root folder to get started
            syncFolderNow(rootFolderId, false);

            // The connection may already be up before the listener was added, so the current state
            // is read directly to set the first repeating sync.
            boolean nowConnected = client.isConnected();
            updateConnected(nowConnected);
        }

        private void unsubscribe() {
            cancelScheduledSync();
            client.removeActivityListener(connectionListener);

            client.removeFolderEventListener(folderListener);
            client.removeDocumentEventListener(eventListener);
        }

        private void enqueueFolderChange(FolderEvent folderChange) {
            eventQueue.add(new CallResult<>(folderChange));
        }

        private void enqueueSyncEvent(DocumentEvent documentEvent) {
            eventQueue.add(new CallResult<>(documentEvent));
        }

        private void handleConnectionEvent(ActivityWebsocketClient.LogEntry logEntry) {
            if ("Connected".equals(logEntry.kind)) {
                updateConnected(true);
            } else if ("Close".equals(logEntry.kind)){
                updateConnected(false);
            }
        }

        private void updateConnected(boolean nowConnected) {
            // getAndSet makes sure only a real change of state reschedules, so repeated Connected
            // or Close entries do not restart the timer.
            if (connected.getAndSet(nowConnected) != nowConnected) {
                if (nowConnected) {
                    scheduleRepeatingSync(CONNECTED_SECONDS);    //set a long but repeating refresh trigger
                } else {
                    if (!stopped.get()) {
                        scheduleRepeatingSync(DISCONNECTED_SECONDS);
                    }
                }
            }
        }

        /**
         * Synchronized because connection events and shutdown can race. The old task is cancelled
         * before the new one is stored, so at most one repeating sync is live.
         */
        private void scheduleRepeatingSync(long seconds) {
            synchronized (this) {
                if (!stopped.get()) {
                    if (scheduledSync != null) {
                        scheduledSync.cancel(false);
                    }
                    scheduledSync = CloudThreadUtilities.scheduleRepeating(() -> syncFolder(rootFolderId), seconds, seconds, TimeUnit.SECONDS);
                }
            }
        }

        private void cancelScheduledSync() {
            synchronized (this) {
                if (scheduledSync != null) {
                    scheduledSync.cancel(false);
                    scheduledSync = null;
                }
            }
        }

        private void syncFolder(UUID folderId) {
            syncFolderNow(folderId, true);
        }

        /**
         * A forbidden folder is queued as a permanent deletion, so it is dropped from the tracked
         * tree and unsubscribed. Other client errors escape as RuntimeException, which
         * trySyncFolder counts as failure.
         */
        private void syncFolderNow(final UUID folderId, boolean applyToWorkspace) {
            try {
                CallResult<StateAction> folderUpdate = buildSyncEvent(folderId, applyToWorkspace);
                eventQueue.add(folderUpdate);
            }catch (RequestCancelledException e) {
                // cancelled requests are ignored
            }catch (RequestForbiddenException e) {
                eventQueue.add(new CallResult<>(new FolderEvent.DeletedFolder(folderId, true)));
            } catch (ClientException e) {
                throw new RuntimeException(e);
            }
        }

        private CallResult<StateAction> buildSyncEvent(UUID folderId, boolean applyToWorkspace) throws ClientException {
            // Only the root id produces a FullFolderUpdate; any other id fetches that folder too
            // and becomes a SubfolderUpdate merged under it.
            boolean isFullSync = folderId.equals(rootFolderId);
            Logs.info("Geneious Cloud: " + (isFullSync ? "Full folder sync" : "Sync of " + folderId) + " started");
            SyncSnapshot folderSnapshot = folderDatabase.getFolderTree(ProgressListener.EMPTY, folderId, 0).getOrThrow();
            // A null manager means the snapshot gets no state hash and so skips the staleness
            // check.
            CloudWorkspaceManager managerChild = applyToWorkspace ? workspace : null;
            final FolderUpdate folderUpdate;
            if(isFullSync) {
                folderUpdate = new FolderUpdate.FullFolderUpdate(folderSnapshot, managerChild);
            } else {
                FolderDto folder = folderDatabase.getFolder(folderId);
                folderUpdate = new FolderUpdate.SubfolderUpdate(folder, folderSnapshot, folderId, managerChild);
            }
            return new CallResult<>(folderUpdate);
        }
    }

    /**
     * Consumes events from {@link WorkspaceSyncManager#eventQueue} on its own thread and applies them to the
     * {@link CloudWorkspaceManager}, dealing with exceptions accordingly.
     */
    private class SyncEventProcessor {
        private final ActivityWebsocketClient client;
        private final CloudWorkspaceManager workspace;
        private final UUID rootFolderId;
        private final Thread thread;
        private Map<UUID, HashSet<FolderDto>> parentToChildren = Collections.emptyMap();    // Only change this in an atomic manner
        private final TreeSet<UUID> subscribedFolders;
        private final Listener<ActivityWebsocketClient.LogEntry> connectionListener = this::handleConnectionEvent;

        public SyncEventProcessor(ActivityWebsocketClient client, CloudWorkspaceManager topWorkspaceManager, UUID  rootFolderId) {
            this.client = client;
            this.workspace = topWorkspaceManager;
            this.rootFolderId = rootFolderId;
            this.subscribedFolders = new TreeSet<>();
            this.thread = createThread();
        }

        private void start() {
            client.addActivityListener(connectionListener);
            thread.start();
        }

        private Thread createThread() {
            Thread newThread = new Thread(this::processEvents, "KeepWorkspaceSyncedManager_EventProcessorThread");
            newThread.setDaemon(true);
            newThread.setUncaughtExceptionHandler(CloudThreadUtilities.uncaughtExceptionHandler);
            return newThread;
        }

        private void stop() {
            client.removeActivityListener(connectionListener);
            thread.interrupt();
        }

        /**
         * The outer loop exists only to survive interrupts. An interrupt restarts the inner loop,
         * which exits once stopped is set, and the method then returns.
         */
        private void processEvents() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    while (!stopped.get()) {
                        CallResult<? extends Marker> folderUpdate = eventQueue.take();
                        // Checked again after take() because shutdown may interrupt or wake this
                        // thread after the flag is set; events left in the queue are dropped.
                        if (stopped.get()) {
                            break;
                        }
                        ClientException connectionException = folderUpdate.hasError() ? folderUpdate.getError() : null;
                        if (connectionException == null) {
                            Marker update = folderUpdate.getValue();
                            try {
                                if(shouldProcess(update)) {
                                    if (update instanceof StateAction) {
                                        StateAction stateAction = (StateAction) update;
                                        applyStateUpdate(stateAction);
                                        try {
                                            // Blocks until the subscribe and unsubscribe batches
                                            // finish, so the next event sees an updated
                                            // parentToChildren and subscribedFolders. Large trees
                                            // take one second per extra batch of 100.
                                            dispatchStateUpdate(stateAction).toCompletableFuture().get();
                                        }
                                        catch (ExecutionException e) {
                                            if(e.getCause() instanceof ClientException) {
                                                connectionException = (ClientException) e.getCause();
                                            }
                                            else {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }
                                    else if (update instanceof WorkspaceAction) {
                                        applyWorkspaceAction((WorkspaceAction) update);
                                    }
                                }
                            } finally {
                                // Counted down in finally, so a failed or skipped full update
                                // still releases awaitInitialSync rather than leaving it to time
                                // out.
                                if(update instanceof FolderUpdate.FullFolderUpdate) {
                                    initialSyncLatch.countDown();  // Signal that we have fully processed the original sync request
                                }
                            }
                        }
                        if (connectionException != null) {
                            Logs.info("Connection exception during workspace sync event processing", folderUpdate.getError());
                        }
                    }
                }
                catch (InterruptedException e1) {
                    Logs.fine("Interrupted on workspace sync event processing, probably due to cancellation", e1);
                    continue;
                }
                Logs.info("Events processing queue was canceled permanently (probably due to logout or shutdown");
                return;
            }
        }

        private void applyStateUpdate(StateAction folderEvent) {
            NamedRunnableList listenerNotifications = new NamedRunnableList();
            CloudWorkspaceManager2 stateManager = workspace.getStore();
            try {
                synchronized (stateManager.getStateLock()) {
                    if(folderEvent instanceof IdProvider) {
                        // Skip events that were created against a different workspace state
                        Integer id = ((IdProvider) folderEvent).getId();
                        // A non-null hash that no longer matches means the state changed after the
                        // snapshot was read, so the snapshot is dropped; a later sync supplies
                        // fresh data.
                        if(id != null && workspace.getStore().computeStateHash() != id) {
                            Logs.info("Workspace state has changed since folder event was created. Cancelling request.");
                            return;
                        }
                    }
                    try {
                        folderEvent.applyToState(stateManager, listenerNotifications);
                    }
                    catch (RefreshNeededException e) {
                        // A refresh request with no folder falls back to a full sync from the
                        // root.
                        if(e.folderToSync == null) {
                            requestFullSync();
                        }
                        else {
                            scheduleSync(e.folderToSync);
                        }
                    }
                }
            } finally {
                // Notifications run outside the state lock and even if applying failed, so
                // listeners never run while the lock is held.
                listenerNotifications.runAll();
            }
        }

        private boolean shouldProcess(Marker folderEvent) {
            CloudWorkspaceManager2 stateManager = workspace.getStore();
            if(folderEvent instanceof FolderEvent.NewFolder2) {
                FolderEvent.NewFolder2 newFolderEvent = (FolderEvent.NewFolder2)folderEvent;
                // We've created a new folder but do we already know about it?
                synchronized (stateManager.getStateLock()) {
                    if(stateManager.findService(newFolderEvent.folderId).isPresent()) {
                        return true;
                    }
                }
                // No we don't: process the event only if syncing the folder now succeeds
                return trySyncFolder(newFolderEvent.folderId);
            }
            return true;
        }

        private void applyWorkspaceAction(WorkspaceAction action) {
            CloudThreadUtilities.schedule(() -> {
                NamedRunnableList workspaceNotifications = new NamedRunnableList();
                try {
                    action.applyToWorkspace(workspace, workspaceNotifications);
                } catch (RequestExecutionException e) {
                    Logs.warning(e.getMessage());
                } finally {
                    workspaceNotifications.runAll();
                }
            }, 0, TimeUnit.MILLISECONDS);
        }

        private void handleConnectionEvent(ActivityWebsocketClient.LogEntry logEntry) {
            if ("Close".equals(logEntry.kind)) {
                // subscriptions are forgotten when the connection closes
                subscribedFolders.clear();
            }
        }

        /**
         * Updates the known folder tree and the folder subscriptions for a state update.
         *
         * @param subtreeUpdate the folder snapshot
         * @return a {@link CompletionStage} that can be used to await the subscription of all folders
         */
        private CompletionStage<Void> dispatchStateUpdate(StateAction subtreeUpdate) {
            // Folder-tree and subscription bookkeeping here touches only processor-thread data,
            // and runs after applyStateUpdate has changed the state.
            if(subtreeUpdate instanceof FolderUpdate.FullFolderUpdate) {
                FolderUpdate.FullFolderUpdate fullUpdate = (FolderUpdate.FullFolderUpdate)subtreeUpdate;
                return applyFullFolderUpdate(fullUpdate).thenApply((numFolders) ->
                        onSyncComplete(numFolders, rootFolderId));
            }
            else if(subtreeUpdate instanceof FolderUpdate.SubfolderUpdate) {
                FolderUpdate.SubfolderUpdate partialUpdate = (FolderUpdate.SubfolderUpdate)subtreeUpdate;
                return applySubfolderUpdate(partialUpdate).thenApply((numFolders) ->
                        onSyncComplete(numFolders, partialUpdate.folderId));
            }
            else if(subtreeUpdate instanceof FolderEvent.NewFolder2) {
                FolderEvent.NewFolder2 folderEvent = (FolderEvent.NewFolder2)subtreeUpdate;
                // new folder event, update internal state and subscribe
                UUID folderId = folderEvent.folderId;
                addChildFolder(folderEvent.parentFolderId, folderEvent.folder);
                // The new folder is subscribed at once and then fully synced, so children created
                // before the subscription took hold are still picked up.
                CompletionStage<Void> subscription = subscribeFolders(List.of(folderId)).thenApply(ex -> null);
                scheduleSync(folderId);
                return subscription;
            }
            // A moved folder just schedules a full sync
            else if(subtreeUpdate instanceof FolderEvent.MovedFolder) {
                requestFullSync();
                return CompletableFuture.completedFuture(null);
            }   // change in permission, do not do anything
            else if(subtreeUpdate instanceof FolderEvent.PermissionsChanged) {
                return CompletableFuture.completedFuture(null);
            }
            // change in metadata, do not do anything
            else if(subtreeUpdate instanceof FolderEvent.FolderMetadataChanged) {
                return CompletableFuture.completedFuture(null);
            }
            // permanently deleted folder: forget it and its descendants
            else if(subtreeUpdate instanceof FolderEvent.DeletedFolder) {
                FolderEvent.DeletedFolder deletedFolder = (FolderEvent.DeletedFolder)subtreeUpdate;
                if(deletedFolder.permanent) {
                    removeFolderTree(deletedFolder.parentFolderId, deletedFolder.folderId);
                }
                return CompletableFuture.completedFuture(null);
            }
            // folder restore: do nothing
            else if(subtreeUpdate instanceof FolderEvent.FolderRestored) {
                return CompletableFuture.completedFuture(null);
            }
            assert (false) : "No handling for " + subtreeUpdate.getClass().getSimpleName();
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Called after folder updates from the server have been applied, to refresh the affected folder.
         *
         * @param numFolders The number of folders affected by the refresh. If zero, we don't bother refreshing the workspace.
         * @param affectedFolderId The id of the top-most folder that has been changed.
         * @return Null. Used as a lambda to satisfy the Function type required by thenApply.
         */
        private Void onSyncComplete(int numFolders, UUID affectedFolderId) {
            if (numFolders > 0) {
                    // A zero count means no new folders were subscribed, so no follow-up sync is
                    // scheduled. This also stops a sync from endlessly triggering another of the
                    // same folder.
                    scheduleSync(affectedFolderId);
            }
            return null;
        }

        /**
         * Remove a folder from our data structure mapping folders to their parents and also all of its descendants.
         */
        private void removeFolderTree(@Nullable UUID parentId, UUID folderId) {
            // first remove the individual folder reference from the parent
            if (parentId != null) {
                HashSet<FolderDto> childrenList = parentToChildren.get(parentId);
                if (childrenList != null) {
                    childrenList.removeIf(currentFolder -> (folderId.equals(currentFolder.id)));
                }
            }
            // remove all of its descendants
            Stack<UUID> toRemove = new Stack<>(); // Avoids recursion
            toRemove.push(folderId);
            while (!toRemove.isEmpty()) {
                UUID removeId = toRemove.pop();
                Collection<FolderDto> childRemoved = parentToChildren.remove(removeId);
                if (childRemoved != null) {
                    toRemove.addAll(childRemoved.stream().map(childFolder -> childFolder.id).collect(Collectors.toList()));
                }
            }
        }

        /**
         * Adds a child to the set of children of its parent folder, creating the set if there is none yet.
         */
        private void addChildFolder(UUID parentId, FolderDto child) {
            parentToChildren.computeIfAbsent(parentId, uuid -> new LinkedHashSet<>()).add(child);
        }

        // Passes the folder ids on in batches of 100, one batch per second
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        private CompletionStage<Integer> syncFolderBatches(Collection<UUID> folderIds, Consumer<Collection<UUID>> syncFolder) {
            BatchIterator<UUID> folderBatches = new BatchIterator<>(folderIds, 100);
            CompletableFuture<Integer> result = new CompletableFuture<>();
            Runnable syncRunner = new Runnable() {
                private final Runnable self = this ;
                @Override
                public void run() {
                    List<UUID> nextBatch = folderBatches.nextBatch();
                    syncFolder.accept(nextBatch);
                    if (folderBatches.hasNext()) {
                        CloudThreadUtilities.schedule(self, 1, TimeUnit.SECONDS);
                    } else {
                        result.complete(folderIds.size());
                    }
                }
            };
            if (folderBatches.hasNext()) {
                syncRunner.run(); // the first batch runs synchronously
            } else {
                result.complete(0);
            }
            return result;
        }

        /**
         * Subscribe to a number of folders, skipping those that are already subscribed.
         *
         *  @param folderIds List of ids to subscribe
         * @return A completion stage that tracks this operation and will return the number of folders actually
         *         converted to subscribe requests..
         *
         */
        public CompletionStage<Integer> subscribeFolders(Collection<UUID> folderIds) {
            // subscribedFolders is updated only after every batch has been sent, so a Close event
            // in between may clear it and leave these ids recorded as subscribed.
            List<UUID> newFolders = folderIds.stream().filter(folderId -> !subscribedFolders.contains(folderId)).collect(Collectors.toList());
            return syncFolderBatches(newFolders, client::subscribeFolders).thenApply(numFolders -> {
                subscribedFolders.addAll(newFolders);
                return numFolders;
            });
        }

        /**
         * Unsubscribe a set of folders from the server.
         *
         * @param folderIds List of ids to unsubscribe
         * @return The number of folders sent to unsubscribe
         */
        public CompletionStage<Integer> unsubscribeFolders(Collection<UUID> folderIds) {
            // All given ids are sent to the server, but only those that were already tracked are
            // removed from the local set.
            List<UUID> toUnsubscribe = folderIds.stream().filter(subscribedFolders::contains).collect(Collectors.toList());
            return syncFolderBatches(folderIds, client::unsubscribeFolders).thenApply((numFolders) -> {
                toUnsubscribe.forEach(subscribedFolders::remove);
                return numFolders;
            });
        }

        /**
         * Diffs a full folder hierarchy against the known one and then replaces the known hierarchy with it.
         *
         * @param folderUpdate The update holding the full hierarchy
         * @return The number of folders changed in the update or zero
         */
        private CompletionStage<Integer> applyFullFolderUpdate(FolderUpdate.FullFolderUpdate folderUpdate) {
            Map<UUID, HashSet<FolderDto>> updatedHierarchy = folderUpdate.folderHierarchy.foldersByParent;
            return syncFolderTree(updatedHierarchy, rootFolderId).thenApply((numFolders) -> {
                // The whole map is swapped in one assignment, so readers see either the old
                // hierarchy or the new one, never a mix.
                parentToChildren = updatedHierarchy;
                return numFolders;
            });
        }

        /**
         * Applies an update that only contains the subtree of the changed folder. The subtree is diffed against the
         * known hierarchy and then merged into it.
         *
         * @param folderUpdate The update that schedules the changes
         * @return The number of changed folders or zero
         */
        private CompletionStage<Integer> applySubfolderUpdate(FolderUpdate.SubfolderUpdate folderUpdate) {
            Map<UUID, HashSet<FolderDto>> updatedFolders = folderUpdate.folderHierarchy.foldersByParent;
            return syncFolderTree(updatedFolders, folderUpdate.folderId).thenApply((numFolders) -> {
                // A subtree update merges its entries but never removes parent keys that have
                // vanished; removals only come through full updates or deletions.
                parentToChildren.putAll(updatedFolders);
                return numFolders;
            });
        }

        /**
         * Compute the set of folders that have been added or removed between the local hierarchy and the updatedHierarchy
         * and subscribe to or unsubscribe from them.
         * <br>
         * <code>
         * Subscribe to: (newFolders - currentFolders)
         * Unsubscribe: (currentFolders - newFolders)
         * </code>
         *
         * @param updatedHierarchy The map that has been obtained from the server and the parent/child relationships from that need to be merged into the database.
         * @param updateRoot       The starting point for this update, which may not be the root of the entire folder tree. Necessary for applying incomplete trees from the server.
         * @return the number of folders to subscribe to
         */
        private CompletionStage<Integer> syncFolderTree(Map<UUID, HashSet<FolderDto>> updatedHierarchy, UUID updateRoot) {
            GraphTraversal.GraphDiff<UUID> diff = computeFolderChanges(parentToChildren, updatedHierarchy, updateRoot);
            // Added folders are taken with their descendants from the new map and removed ones
            // from the old map, so whole subtrees are subscribed or unsubscribed at once.
            Collection<UUID> toSubscribe = collectFolderIds(updatedHierarchy, diff.getSecondKeys());
            Collection<UUID> toUnsubscribe = collectFolderIds(parentToChildren, diff.getFirstKeys());
            Logs.fine("Completed sync (will subscribe to new folders after this)");
            if(client.isConnected()) {
                return subscribeFolders(toSubscribe).thenCombine(unsubscribeFolders(toUnsubscribe), (additions, removals) -> additions);
            }
            else {
                // While disconnected nothing is sent, but the count is still returned so that
                // onSyncComplete schedules its follow-up sync.
                return CompletableFuture.completedFuture(toSubscribe.size());
            }
        }

        /**
         * Given any set of folder ids (the mismatched keys for the old and new maps), collects those present in
         * {@code baseMap} together with all of their descendants following {@code baseMap}.
         */
        private Collection<UUID> collectFolderIds(Map<UUID, HashSet<FolderDto>> baseMap, Collection<UUID> toCollect) {
            return toCollect.stream().filter(baseMap::containsKey)
                    .flatMap(uuid -> Stream.concat(Stream.of(uuid), findDescendants(baseMap, uuid).stream())).collect(Collectors.toList());
        }

        private GraphTraversal.GraphDiff<UUID> computeFolderChanges(Map<UUID, HashSet<FolderDto>> leftMap, Map<UUID, HashSet<FolderDto>> rightMap, UUID startKey) {
            return GraphTraversal.diff(leftMap, rightMap, startKey, folder -> folder.id);
        }

        private List<UUID> findDescendants(Map<UUID, HashSet<FolderDto>> graph, UUID from) {
            return GraphTraversal.collectDescendants(graph, from, folder -> folder.id);
        }
    }

    /**
     * Attempts to sync a single folder and report success via the return value. Useful for cases where
     * we are ready to take one of several actions depending on whether syncing does or does not succeed.
     */
    private boolean trySyncFolder(UUID folderId) {
        try {
            scheduler.syncFolderNow(folderId, true);
        }
        catch (Exception e) {
            // successful syncing is shown by no exception
            return false;
        }
        return true;
    }

    /**
     * Copies the input at construction, so later changes to the source do not affect the batches.
     * Each batch is a subList view of that copy.
     */
    private static class BatchIterator<T> implements Iterator {
        private final List<T> batches;
        private final int batchSize;
        private int position = 0;

        private BatchIterator(Collection<T> batches, int batchSize) {
            this.batches = List.copyOf(batches);
            this.batchSize = batchSize;
        }

        @Override
        public boolean hasNext() {
            return batches.size() > position;
        }

        public List<T> nextBatch() {
            List<T> nextBatch = batches.subList(position, Math.min(position + batchSize, batches.size()));
            // The position moves past the end on the last partial batch, which makes hasNext
            // false. For example, size 250 and batch size 100 gives positions 100, 200, then 300.
            position += batchSize;
            return nextBatch;
        }

        @Override
        public Object next() {
            return nextBatch();
        }
    }
}
