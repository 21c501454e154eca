/*
 * Keeps a client-side picture of a folder tree under one root folder and publishes it as a stream
 * of results. start registers a listener that calls triggerSync on every folder event, subscribes
 * the root, and may also poll on a timer when websocket events are disabled. The sync runner
 * inside triggerSync moves a shared SyncState through IDLE → QUEUED → WORKING → IDLE with
 * compare-and-set, and it debounces runs against nextFullSyncTime. A run fetches the full
 * hierarchy, compares the folder ids it finds with knownFolderIds, then subscribes and
 * unsubscribes the difference in batches. Snapshots and errors go to pendingResults, and the
 * stream that start returns drains that queue.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CancelableWaits;
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.client.ClientResult;
import com.nordedex.plugins.cloud.client.ResultStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.FolderClient;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderSnapshot;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class FolderStateSyncManager {
    /**
     * Period of the polling timer, used only when websocket events are disabled.
     */
    private final Duration fullSyncInterval;
    /**
     * Minimum gap between the end of one full sync and the start of the next.
     */
    private final Duration debounceDelay;

    private final WebsocketClient websocketClient;
    private final FolderClient folderClient;
    private final UUID rootFolderId;
    private final Cancelable cancelable;

    /**
     * Earliest instant at which a requested sync may run at once. It starts at construction time,
     * so the first request runs right away.
     */
    private final AtomicReference<Instant> nextFullSyncTime = new AtomicReference<>(Instant.now());
    /**
     * State word that keeps runs from overlapping. Only compare-and-set moves it forward, and stop
     * forces it to STOPPED.
     */
    private final AtomicReference<SyncState> syncState = new AtomicReference<>(SyncState.STOPPED);
    /**
     * Set by each trigger and cleared when a run starts, so a trigger that arrives during a
     * WORKING run causes one more run once the current one completes.
     */
    private final AtomicBoolean syncRequested = new AtomicBoolean(true);
    /**
     * Descendant folder ids seen by the last full sync, excluding the root. performFullSync
     * replaces the contents on each run.
     */
    private final Set<UUID> knownFolderIds = new HashSet<>();
    /**
     * Unbounded hand-off from the sync threads to the consumer of the stream returned by start,
     * holding both snapshots and errors.
     */
    private final LinkedBlockingQueue<ClientResult<SyncDetails>> pendingResults = new LinkedBlockingQueue<>();

    private ScheduledFuture<?> periodicSyncFuture;
    private ScheduledFuture<?> debounceFuture;
    private Listener<FolderEvent> eventListener;

    public FolderStateSyncManager(WebsocketClient websocketClient, FolderClient folderClient, UUID rootFolderId, Cancelable cancelable) {
        this.websocketClient = websocketClient;
        this.folderClient = folderClient;
        this.rootFolderId = rootFolderId;
        this.cancelable = cancelable;
        // Under tests both delays shrink to 10 ms. Otherwise polling runs every 30 s and the
        // debounce gap is 10 s.
        if (TestGeneious.isRunningTest()) {
            fullSyncInterval = Duration.ofMillis(10);
            debounceDelay = Duration.ofMillis(10);
        } else {
            fullSyncInterval = Duration.ofSeconds(30);
            debounceDelay = Duration.ofSeconds(10);
        }
    }

    /**
     * Can be called again after stop: it resets the state to IDLE, replaces the listener and the
     * polling timer, resubscribes the root and queues a sync on the executor.
     */
    public ResultStream<SyncDetails> start() {
        syncState.set(SyncState.IDLE);

        // Removing the previous listener first means a second start does not leave two listeners
        // both triggering syncs.
        if (eventListener != null && websocketClient != null) {
            websocketClient.removeEventListener(eventListener);
        }
        eventListener = event -> triggerSync();
        if (websocketClient != null) {
            websocketClient.addEventListener(eventListener);
        }

        // Cancelling any earlier timer keeps repeated starts from stacking several polling tasks.
        if (CloudPreferences.isWebsocketDisabled()) {
            // Without websocket events, poll with periodic full syncs
            long millis = fullSyncInterval.toMillis();
            if (periodicSyncFuture != null) {
                periodicSyncFuture.cancel(false);
            }
            periodicSyncFuture = CloudExecutors.scheduleWithFixedDelay(this::triggerSync, millis, millis, TimeUnit.MILLISECONDS);
        }

        // The root itself is never in knownFolderIds, so it is subscribed here rather than by
        // performFullSync.
        subscribeFolders(List.of(rootFolderId));
        CloudExecutors.execute(this::triggerSync);

        return new ResultStream<>() {
            ClientResult<SyncDetails> nextResult;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // Blocks until a result is queued or the manager's cancelable is cancelled. It
                // waits on the field, not the method parameter, and reports true whenever the wait
                // returns.
                nextResult = CancelableWaits.takeFromQueueOrCancel(pendingResults, FolderStateSyncManager.this.cancelable);
                return true;
            }

            @Override
            public ClientResult<SyncDetails> next() {
                // next must follow hasNext. It hands out the result that hasNext took and clears
                // it.
                assert nextResult != null;
                ClientResult<SyncDetails> result = nextResult;
                nextResult = null;
                return result;
            }
        };
    }

    /**
     * cancel(false) lets a task that is already running finish. Setting STOPPED makes the runner's
     * compare-and-set calls fail, so no new run starts and onSyncComplete does not return the
     * state to IDLE.
     */
    public void stop() {
        if (periodicSyncFuture != null) {
            periodicSyncFuture.cancel(false);
            periodicSyncFuture = null;
        }
        if (debounceFuture != null) {
            debounceFuture.cancel(false);
            debounceFuture = null;
        }
        if (websocketClient != null) {
            websocketClient.removeEventListener(eventListener);
        }
        syncState.set(SyncState.STOPPED);
    }

    /**
     * Splits the ids into batches of 100. The first batch runs on the calling thread and each
     * later one one second after the previous, then the future completes with the total count. For
     * example, 250 ids give batches of 100, 100 and 50 at 0 s, 1 s and 2 s, then complete with
     * 250. An empty collection completes with 0 and never calls the action.
     */
    private CompletionStage<Integer> processInBatches(Collection<UUID> folderIds, Consumer<Collection<UUID>> action) {
        BatchedList<UUID> batches = new BatchedList<>(folderIds, 100);

        CompletableFuture<Integer> future = new CompletableFuture<>();
        Runnable runnableSubscribe = new Runnable() {
            // A reference to this Runnable, so it can schedule itself again for the next batch.
            private final Runnable self = this;

            @Override
            public void run() {
                List<UUID> batch = batches.nextBatch();
                action.accept(batch);
                if (batches.hasNext()) {
                    CloudExecutors.schedule(self, 1, TimeUnit.SECONDS);
                } else {
                    future.complete(folderIds.size());
                }
            }
        };

        if (batches.hasNext()) {
            runnableSubscribe.run();
        } else {
            future.complete(0);
        }

        return future;
    }

    /**
     * When there is no websocket client the batches still pass, one per second, and the future
     * still completes with the count.
     */
    private CompletionStage<Integer> subscribeFolders(Collection<UUID> folderIds) {
        return processInBatches(folderIds, ids -> {
            if (websocketClient != null) {
                websocketClient.subscribeFolders(ids);
            }
        });
    }

    private CompletionStage<Integer> unsubscribeFolders(Collection<UUID> folderIds) {
        return processInBatches(folderIds, ids -> {
            if (websocketClient != null) {
                websocketClient.unsubscribeFolders(ids);
            }
        });
    }

    /**
     * If the cancelable was cancelled, stops instead of syncing. Otherwise it marks a sync as
     * requested.
     */
    private void triggerSync() {
        if (cancelable.isCanceled()) {
            stop();
            return;
        }
        Object syncRunner = new Object() {
            public void requestSync() {
                // Only a move from IDLE starts a run. QUEUED, WORKING or STOPPED leave the request
                // to syncRequested.
                if (!syncState.compareAndSet(SyncState.IDLE, SyncState.QUEUED)) {
                    // Already queued, working or stopped
                    return;
                }
                Instant now = Instant.now();
                Instant next = nextFullSyncTime.get();
                // Past the debounce point it runs at once on the current thread and pushes the
                // next allowed time forward by debounceDelay.
                if (now.isAfter(next)) {
                    Instant schedule = now.plus(debounceDelay);
                    nextFullSyncTime.set(schedule);
                    runSync();
                } else {
                    // Before the debounce point it waits out the rest. For example, a sync that
                    // ended at t=0 with a 10 s debounce sets next to 10 s, so a request at t=4 s
                    // is scheduled 6000 ms later.
                    long delay = Duration.between(now, next).toMillis();
                    Logs.fine("Scheduling a full folder sync in " + delay + "ms");
                    debounceFuture = CloudExecutors.schedule(this::runSync, delay, TimeUnit.MILLISECONDS);
                }
            }

            public void runSync() {
                if (cancelable.isCanceled()) {
                    stop();
                }
                // A scheduled run whose state was changed meanwhile, for example by stop, finds it
                // no longer QUEUED and does nothing.
                if (!syncState.compareAndSet(SyncState.QUEUED, SyncState.WORKING)) {
                    return;
                }
                // Cleared before the work starts, so any trigger from here on is seen by
                // onSyncComplete.
                syncRequested.set(false);
                // Waits on the current thread for the whole sync, including the subscribe and
                // unsubscribe batches, and runs onSyncComplete once they succeed.
                ClientResult result = CancelableWaits.getFutureOrCancel(performFullSync().thenAccept(this::onSyncComplete), cancelable);
                // On failure onSyncComplete has not run, so this branch itself delays the next
                // run, reports the error on the stream and returns the state to IDLE.
                if (result.hasError()) {
                    nextFullSyncTime.set(Instant.now().plus(debounceDelay));
                    pendingResults.add(result.propagateError());
                    syncState.compareAndSet(SyncState.WORKING, SyncState.IDLE);
                }
            }

            private void onSyncComplete(int newFolders) {
                // Fails if stop set STOPPED during the run, and then nothing is rescheduled.
                if (!syncState.compareAndSet(SyncState.WORKING, SyncState.IDLE)) {
                    // Sync was interrupted
                    return;
                }
                nextFullSyncTime.set(Instant.now().plus(debounceDelay));
                // Runs again if a trigger arrived during the run, or if new folders were found.
                // The new request is still debounced against the time just set.
                if (syncRequested.get()) {
                    Logs.fine("Sync complete, but sync was requested while processing");
                    requestSync();
                } else {
                    if (newFolders > 0) {
                        Logs.fine("Sync complete, but new folders need syncing");
                        requestSync();
                    } else {
                        Logs.fine("Sync complete, waiting for websocket event");
                    }
                }
            }
        };
        syncRequested.set(true);
        ((Runnable) null == null ? syncRunner : syncRunner).getClass();
    }

    /**
     * Fetches the hierarchy under the root, walks it breadth-first to collect every descendant id,
     * and replaces knownFolderIds. It queues the snapshot, then returns a future of the number of
     * newly found folders, which completes only after both the subscribe and unsubscribe batches
     * have finished. A ClientException from the fetch comes back as a failed future.
     */
    private CompletionStage<Integer> performFullSync() {
        Logs.info("Geneious Cloud: Full folder sync started");
        Set<UUID> discoveredFolders = new HashSet<>();

        FolderSnapshot snapshot;
        try {
            snapshot = folderClient.getFolderHierarchy(ProgressListener.EMPTY, rootFolderId, 0).getOrThrow();
        } catch (ClientException e) {
            return CompletableFuture.failedFuture(e);
        }

        // The queue starts with the root's children, so the root id is never added to
        // discoveredFolders.
        ArrayDeque<FolderDto> foldersToLookUp = new ArrayDeque<>(snapshot.foldersByParentId.get(rootFolderId));
        while (!foldersToLookUp.isEmpty()) {
            FolderDto folder = foldersToLookUp.removeFirst();
            foldersToLookUp.addAll(snapshot.foldersByParentId.get(folder.folderId));
            discoveredFolders.add(folder.folderId);
        }

        // For example, known {A, B} and discovered {B, C} give new [C] and deleted [A]. Both are
        // copied before knownFolderIds is changed below.
        List<UUID> newFolders = List.copyOf(Sets.difference(discoveredFolders, knownFolderIds));
        List<UUID> deletedFolders = List.copyOf(Sets.difference(knownFolderIds, discoveredFolders));
        knownFolderIds.clear();
        knownFolderIds.addAll(discoveredFolders);
        pendingResults.add(new ClientResult<>(new SyncDetails.FullDetails(snapshot)));

        Logs.fine("Completed full folder sync");
        // The combined value is the added count. The removed count only delays completion.
        return subscribeFolders(newFolders).thenCombine(unsubscribeFolders(deletedFolders), (added, removed) -> added);
    }

    /**
     * Lifecycle of the sync runner: IDLE can accept a request, QUEUED waits for its run, WORKING
     * is syncing, and STOPPED takes no requests.
     */
    private enum SyncState {
        WORKING,
        IDLE,
        QUEUED,
        STOPPED,
    }

    /**
     * Iterator over fixed-size slices of a copied list. Each slice holds at most batchSize items,
     * and only the last may be shorter.
     */
    private static class BatchedList<T> implements Iterator<List<T>> {
        private final List<T> items;
        private final int batchSize;
        private int position = 0;

        private BatchedList(Collection<T> items, int batchSize) {
            // Later changes to the caller's collection do not affect the batches.
            this.items = List.copyOf(items);
            this.batchSize = batchSize;
        }

        @Override
        public boolean hasNext() {
            return items.size() > position;
        }

        public List<T> nextBatch() {
            // position advances by a full batchSize even past the end. For 250 items it goes 0,
            // 100, 200, 300, and hasNext turns false at 300.
            List<T> batch = items.subList(position, Math.min(position + batchSize, items.size()));
            position += batchSize;
            return batch;
        }

        @Override
        public List<T> next() {
            return nextBatch();
        }
    }
}
