/*
 * Keeps a local cloud workspace in step with the server by sending every change through one
 * unbounded queue that a single daemon thread drains in order. The scheduler side fills the queue:
 * socket listeners add folder, document and account activity, and timed or on-demand fetches of
 * the folder tree add sync updates, or a permanent delete when access is forbidden. The processor
 * side applies each local update under the workspace state lock. It then reconciles server folder
 * subscriptions against its cached parent-to-children map, which can lead to another sync. A
 * shared stopped flag gates scheduling and ends the processor loop once stop() interrupts it.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusFolderService;
import com.nordedex.plugins.cloud.database.TreeUtilities;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;
import com.nordedex.plugins.cloud.workspace.sync.UiActivityMonitor;

import java.time.Duration;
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

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Streams activity from a Websocket connection and transforms it into messages to merge updates from the server-side
 * workspace state to the local state
 */
public class WorkspaceSyncManager {
  private final UUID workspaceId;
  private final AtomicBoolean stopped = new AtomicBoolean(false);
  private final SyncScheduler scheduler;
  private final EventProcessor eventProcessor;
  private final CountDownLatch initialSyncLatch;
  /**
   * Unbounded, so producers never block. Each entry holds either an executable request or the
   * client error that replaced it.
   */
  private final LinkedBlockingQueue<CloudResult<? extends NucleusRequestExecutor>> eventQueue;

  public WorkspaceSyncManager(ActivityStreamClient activityStreamClient, NucleusFolderService folderStore, CloudWorkspace workspace) {
    workspaceId = workspace.getRootFolderId();
    eventQueue = new LinkedBlockingQueue<>();
    scheduler = new SyncScheduler(activityStreamClient, workspace, folderStore, workspaceId);
    eventProcessor = new EventProcessor(activityStreamClient, workspace, workspaceId);
    // Released only after the event loop has handled two full-folder updates. Each one counts down
    // even if it was skipped, dropped or failed to apply.
    initialSyncLatch = new CountDownLatch(2);
  }

  public void start() {
    // Listeners are registered before the processor thread starts; anything they deliver in
    // between waits in the queue.
    scheduler.subscribe();
    eventProcessor.start();
  }

  public boolean awaitInitialSync(int timeoutSeconds) throws InterruptedException {
    // Returns false if the timeout passes first, for example when fewer than two full updates were
    // handled within timeoutSeconds.
    return initialSyncLatch.await(timeoutSeconds, TimeUnit.SECONDS);
  }

  public void requestFullSync() {
    if (stopped.get()) {
      return;
    }
    // Passing the root id makes buildSyncEvent produce a FullFolderUpdate rather than a subfolder
    // update.
    scheduleFolderSync(workspaceId);
  }

  private void scheduleFolderSync(UUID folderId) {
    if (stopped.get()) {
      return;
    }
    // The fetch runs on a pool thread with applyLocally true, so the resulting update is
    // version-stamped and is dropped if local state changes before it is applied.
    CloudThreadUtilities.schedule(() -> scheduler.syncFolder(folderId), 0, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    // Setting the flag first makes the timer and sync paths return early before the listeners are
    // removed and the processor is interrupted.
    stopped.set(true);
    scheduler.unsubscribe();
    eventProcessor.stop();
  }

  private class SyncScheduler {
    /**
     * Timer periods are 60 seconds while the user is active but the socket is down, 10 minutes
     * while active and connected, and 60 minutes whenever the activity monitor reports inactive.
     */
    private static final long FAST_INTERVAL_SECONDS = 60;
    private static final long CONNECTED_INTERVAL_SECONDS = Duration.ofMinutes(10).getSeconds();
    private static final long OFFLINE_INTERVAL_SECONDS = Duration.ofMinutes(60).getSeconds();

    private final ActivityStreamClient client;
    private final CloudWorkspace workspace;
    private final NucleusFolderService folderService;
    private final UUID folderId;

    /**
     * pendingTimer and timerPeriod are guarded by synchronized(this); a period of -1 means no
     * timer is running.
     */
    private ScheduledFuture<?> pendingTimer = null;
    private long timerPeriod = -1;

    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final Consumer<UiActivityMonitor.UserActivityState> activityListener;
    private final Listener<ActivityStreamClient.LogEvent> sessionListener = this::onSessionMessage;
    private final Listener<FolderActivity> folderListener = this::enqueueFolderEvent;
    private final Listener<DocumentActivity> workspaceListener = this::enqueueSyncEvent;
    private final Listener<AccountActivity> subscriptionListener = this::enqueueWorkspaceEvent;

    public SyncScheduler(ActivityStreamClient client, CloudWorkspace workspace, NucleusFolderService folderService, UUID folderId) {
      this.client = client;
      this.workspace = workspace;
      this.folderService = folderService;
      this.folderId = folderId;
      // Each activity change recomputes the interval. Becoming active also fetches the root tree
      // straight away, without a version stamp.
      activityListener = (activityState) -> {
        if (stopped.get()) return;

        rescheduleSync();
        if (activityState == UiActivityMonitor.UserActivityState.ACTIVE) syncFolderNow(folderId, false);
      };
    }

    private void subscribe() {
      client.addLogListener(sessionListener);
      client.addFolderListener(folderListener);
      client.addDocumentListener(workspaceListener);
      client.addAccountListener(subscriptionListener);
      workspace.getActivityMonitor().addListener(activityListener);
      // When the socket is already up, setConnected below sees a false-to-true change and does the
      // immediate sync instead, so one immediate sync runs in either case.
      if (!client.isConnected()) {
        syncFolderNow(folderId, false);
      }
      setConnected(client.isConnected());
      // Covers the case where setConnected saw no change and so started no timer; if a timer with
      // the same period already exists, this does nothing.
      rescheduleSync();
    }
    private void unsubscribe(){
      cancelTimer();
      client.removeLogListener(sessionListener);
      client.removeFolderListener(folderListener);
      client.removeDocumentListener(workspaceListener);
      workspace.getActivityMonitor().removeListener(activityListener);
    }

    private void enqueueFolderEvent(FolderActivity event) {
      eventQueue.add(new CloudResult<>(event));
    }

    private void enqueueSyncEvent(DocumentActivity event) {
      eventQueue.add(new CloudResult<>(event));
    }

    private void enqueueWorkspaceEvent(AccountActivity event) {
      eventQueue.add(new CloudResult<>(event));
    }

    private void onSessionMessage(ActivityStreamClient.LogEvent event) {
      // Only these two direction values change the connection state; other log events are ignored.
      if ("Connected".equals(event.direction)) {
        setConnected(true);
      } else if ("Close".equals(event.direction)) {
        setConnected(false);
      }
    }

    private void setConnected(boolean value) {
      // getAndSet turns repeated Connected or Close messages into no-ops, so each real transition
      // restarts the timer and syncs at most once.
      boolean previous = connected.getAndSet(value);
      if (previous != value) {
        if (value) {
          startTimer(computeSyncInterval());
          // Reconnecting fetches the root tree at once, without a stamp, to pick up changes made
          // while offline.
          syncFolderNow(folderId, false);
        } else if (!stopped.get()) {
          startTimer(computeSyncInterval());
        }
      }
    }

    private long computeSyncInterval() {
      // Inactivity takes priority over connection state. Example: an active, connected user gets
      // 600 seconds, and the same user going inactive gets 3600.
      if (!workspace.getActivityMonitor().isActive()) {
        return OFFLINE_INTERVAL_SECONDS;
      }
      return connected.get() ? CONNECTED_INTERVAL_SECONDS : FAST_INTERVAL_SECONDS;
    }

    private void rescheduleSync() {
      if (!stopped.get()) {
        startTimer(computeSyncInterval());
      }
    }

    private void startTimer(long period) {
      synchronized (this) {
        if (stopped.get()) {
          return;
        }
        // An unchanged period keeps the running timer and its phase. Otherwise the old timer is
        // cancelled without interrupting a sync in progress, and the new one first fires after one
        // full period.
        if (pendingTimer != null && timerPeriod == period) {
          return;
        }
        if (pendingTimer != null) {
          pendingTimer.cancel(false);
        }
        timerPeriod = period;
        pendingTimer = CloudThreadUtilities.scheduleRepeating(() -> syncFolder(folderId), period, period, TimeUnit.SECONDS);
      }
    }

    private void cancelTimer() {
      synchronized (this) {
        if (pendingTimer != null) {
          pendingTimer.cancel(false);
          pendingTimer = null;
          timerPeriod = -1;
        }
      }
    }

    private void syncFolder(UUID folderId) {
      // Timer ticks and scheduled syncs pass applyLocally true, so their updates carry a version
      // stamp.
      syncFolderNow(folderId, true);
    }

    private void syncFolderNow(UUID folderId, boolean applyLocally) {
      try {
        CloudResult<LocalWorkspaceRequestExecutor> res = buildSyncEvent(folderId, applyLocally);
        // The update is only queued here; it is applied later on the processor thread.
        eventQueue.add(res);
      } catch (RequestForbiddenException e) {
        // No longer allowed to access this folder
        eventQueue.add(new CloudResult<>(new FolderActivity.FolderDeleted(folderId, true)));
      } catch (ClientException e) {
        // Any other client error is logged and nothing is queued, so the folder is not fetched
        // again until the next timer tick or trigger.
        Logs.warning(String.format("Exception while syncing folder: %s\n%s", e.getClass().getSimpleName(), ExceptionUtils.getStackTrace(e)));
      }
    }

    private CloudResult<LocalWorkspaceRequestExecutor> buildSyncEvent(UUID folderId, boolean applyLocally) throws ClientException {
      // Syncing the root id counts as a full sync; any other id fetches that subtree plus the
      // folder's own record.
      boolean fullSync = folderId.equals(this.folderId);
      Logs.info("Cloud: " + (fullSync ? "Full folder sync" : "Sync of " + folderId) + " started");

      FolderTreeSnapshot folders = folderService.getFolderTree(ProgressListener.EMPTY, folderId, 0).getOrThrow();
      // The stamp is taken when the update is built, after the fetch, so only local changes made
      // while the update waits in the queue cause it to be dropped.
      CloudWorkspace workspaceForUpdate = applyLocally ? workspace : null;
      FolderSyncUpdate update = fullSync
              ? new FolderSyncUpdate.FullFolderUpdate(folders, workspaceForUpdate)
              : new FolderSyncUpdate.SubfolderUpdate(folderService.getFolder(folderId), folders, folderId, workspaceForUpdate);
      return new CloudResult<>(update);
    }
  }

  private boolean trySyncFolder(UUID folderId) {
    try {
      // Runs the fetch synchronously on the calling thread, here the processor thread, and queues
      // the result behind the current event. ClientExceptions are handled inside syncFolderNow, so
      // false comes only from an unchecked exception.
      scheduler.syncFolderNow(folderId, true);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private class EventProcessor {
    private final ActivityStreamClient database;
    private final CloudWorkspace workspace;
    private final UUID rootId;
    private final Thread processorThread;
    /**
     * Last known folder hierarchy, keyed by parent id. It is the baseline for diffs; full updates
     * replace it and subfolder updates merge into it.
     */
    private Map<UUID, HashSet<FolderDTO>> childrenByParent = Collections.emptyMap();
    /**
     * Folder ids taken to be subscribed on the server. Entries change only after every batch of a
     * request has been sent.
     */
    private final TreeSet<UUID> subscribedFolders = new TreeSet<>();
    /**
     * Set by a socket Close and consumed by the next root sync made while connected.
     */
    private final AtomicBoolean needsResync = new AtomicBoolean(false);

    /* Listener for connection events */
    private final Listener<ActivityStreamClient.LogEvent> sessionListener = this::onSessionMessage;

    public EventProcessor(ActivityStreamClient database, CloudWorkspace workspace, UUID rootId) {
      this.database = database;
      this.workspace = workspace;
      this.rootId = rootId;
      this.processorThread = createProcessorThread();
    }

    /**
     * Start listening for and processing new workspace sync events
     */
    private void start() {
      database.addLogListener(sessionListener);
      processorThread.start();
    }

    private Thread createProcessorThread() {
      Thread thread = new Thread(this::processEvents, "KeepWorkspaceSyncedManager_EventProcessorThread");
      // Daemon, so this loop does not keep the JVM alive.
      thread.setDaemon(true);
      thread.setUncaughtExceptionHandler(CloudThreadUtilities.UNCAUGHT_EXCEPTION_HANDLER);
      return thread;
    }

    private void stop() {
      database.removeLogListener(sessionListener);
      processorThread.interrupt();
    }

    private void processEvents() {
      // The outer loop keeps an interrupt from ending processing unless stopped is also set;
      // stop() sets the flag before interrupting.
      while (true) {
        try {
          while (!stopped.get()) {
            CloudResult<? extends NucleusRequestExecutor> result = eventQueue.take();
            // Checked again after take, so an event dequeued after stop is discarded.
            if (stopped.get()) {
              break;
            }

            ClientException resultException = result.hasError() ? result.getError() : null;
            if (resultException == null) {
              NucleusRequestExecutor event = result.getValue();
              try {
                // Skip events that no longer apply to the local workspace
                if (!shouldProcess(event)) continue;

                if (event instanceof LocalWorkspaceRequestExecutor) {
                  LocalWorkspaceRequestExecutor localEvent = (LocalWorkspaceRequestExecutor) event;
                  handleEvent(localEvent);
                  try {
                    // Blocks until this event's subscription work finishes, so events are handled
                    // strictly one after another, including the 500 ms gaps between subscription
                    // batches.
                    processEventAsync(localEvent).toCompletableFuture().get();
                  } catch (ExecutionException e) {
                    // A ClientException from the async step is kept for logging. Any other failure
                    // is rethrown and, since this loop catches only interrupts, ends the processor
                    // thread.
                    if (e.getCause() instanceof ClientException) {
                      resultException = (ClientException) e.getCause();
                    } else {
                      throw new RuntimeException(e);
                    }
                  }
                } else if (event instanceof WorkspaceRequestExecutor) {
                  WorkspaceRequestExecutor asyncEvent = (WorkspaceRequestExecutor) event;
                  // Runs on a pool thread and is not awaited, so later events may be handled
                  // before it finishes.
                  handleAsyncEvent(asyncEvent);
                } else if (event instanceof FullSyncRequest) {
                  requestFullSync();
                }
              } finally {
                // A full folder update counts towards the initial sync even if it failed
                if (event instanceof FolderSyncUpdate.FullFolderUpdate) {
                  // This finally also runs when shouldProcess leads to a continue.
                  initialSyncLatch.countDown();
                }
              }
            }

            if (resultException != null) {
              Logs.info("Connection exception during workspace sync event processing", result.getError());
            }
          }
        } catch (InterruptedException e) {
          Logs.fine("Interrupted on workspace sync event processing, probably due to cancellation", e);
          // Keep processing unless the manager has been stopped
          continue;
        }
        break;
      }
      Logs.info("Events processing queue was canceled permanently (probably due to logout or shutdown");
    }

    private void handleEvent(LocalWorkspaceRequestExecutor change) {
      CallbackRegistry callbackRegistry = new CallbackRegistry();
      WorkspaceLocalDataManager workspaceRoot = workspace.getRootFolder();
      try {
        synchronized (workspaceRoot.getStateLock()) {
          // Drop the update if the local workspace changed since the event was created
          if (change instanceof WorkspaceVersioned) {
            Integer expectedStateHash = ((WorkspaceVersioned) change).getWorkspaceVersion();
            // A null stamp means the update was built without one and is applied unconditionally.
            // Dropping it here skips only the local apply; processEventAsync still updates
            // subscriptions and the cached hierarchy afterwards.
            if (expectedStateHash != null && workspace.getRootFolder().computeStateHash() != expectedStateHash) {
              Logs.info("Workspace state has changed since folder event was created. Cancelling request.");
              return;
            }
          }

          try {
            change.execute(workspaceRoot, callbackRegistry);
          } catch (RefreshNeededException e) {
            // The follow-up fetch is handed to a pool thread, and its update arrives later through
            // the queue. Nothing is retried inline.
            if (e.folderToSync == null) {
              requestFullSync();
            } else {
              scheduleFolderSync(e.folderToSync);
            }
          }
        }
      } finally {
        // Run the callbacks collected while applying the change
        callbackRegistry.runAll();
      }
    }

    private boolean shouldProcess(NucleusRequestExecutor event) {
      WorkspaceLocalDataManager workspaceRoot = workspace.getRootFolder();
      if (event instanceof FolderActivity.FolderCreated) {
        synchronized (workspaceRoot.getStateLock()) {
          // A folder already known locally is processed directly; holding the lock keeps the
          // lookup consistent with concurrent local changes.
          if (workspaceRoot.findFolder(((FolderActivity.FolderCreated) event).folderId).isPresent()) {
            return true;
          }
        }
        // The created folder is not known locally yet, so try syncing it
        return trySyncFolder(((FolderActivity.FolderCreated) event).folderId);
      }
      // Every other event type is always processed.
      return true;
    }

    private void handleAsyncEvent(WorkspaceRequestExecutor change) {
      CloudThreadUtilities.schedule(() -> {
        CallbackRegistry callbackRegistry = new CallbackRegistry();
        try {
          // Exceptions other than RequestExecutionException propagate to the pool thread; the
          // callbacks run in either case.
          change.execute(workspace, callbackRegistry);
        }
        catch (RequestExecutionException e) {
          Logs.warning(e.getMessage());
        }
        finally {
          callbackRegistry.runAll();
        }
      }, 0, TimeUnit.MILLISECONDS);
    }

    private void onSessionMessage(ActivityStreamClient.LogEvent event) {
      if ("Close".equals(event.direction)) {
        // Make sure we try to sync every folder if reconnected
        subscribedFolders.clear();
        // Because the set was cleared, subscribeFolders filters nothing out and resends every id
        // on the next resync.
        needsResync.set(true);
      }
    }

    private CompletionStage<Void> processEventAsync(LocalWorkspaceRequestExecutor event) {
      // For sync updates, the returned stage yields the subscription count, which onSyncCount
      // turns into a possible follow-up sync of the same folder.
      if (event instanceof FolderSyncUpdate.FullFolderUpdate) {
        return applyFullUpdate((FolderSyncUpdate.FullFolderUpdate)event)
                .thenApply(syncCount -> onSyncCount(syncCount, rootId));
      } else if (event instanceof FolderSyncUpdate.SubfolderUpdate) {
        FolderSyncUpdate.SubfolderUpdate subfolderUpdate = (FolderSyncUpdate.SubfolderUpdate)event;
        return applySubfolderUpdate(subfolderUpdate)
                .thenApply(syncCount -> onSyncCount(syncCount, subfolderUpdate.folderId));
      } else if (event instanceof FolderActivity.FolderCreated) {
        UUID newFolderId = ((FolderActivity.FolderCreated)event).folderId;
        // The new folder is added under its parent in the cached hierarchy, and only that one
        // folder is subscribed.
        addChild(((FolderActivity.FolderCreated)event).parentFolderId, ((FolderActivity.FolderCreated)event).folder);
        return subscribeFolders(List.of(newFolderId))
                .thenApply(subscribeCount -> null);
      } else if (event instanceof FolderActivity.FolderMoved) {
        // We need to perform a full sync when receiving one of these.
        requestFullSync();
        return CompletableFuture.completedFuture(null);
      } else if (event instanceof FolderActivity.FolderPermissionsChanged) {
        // Permission, metadata and refresh events need no subscription or hierarchy change here.
        return CompletableFuture.completedFuture(null);
      } else if (event instanceof FolderActivity.FolderMetadataChanged) {
        return CompletableFuture.completedFuture(null);
      } else if (event instanceof FolderActivity.FolderDeleted) {
        FolderActivity.FolderDeleted deleted = (FolderActivity.FolderDeleted)event;
        // Only a permanent delete prunes the cached hierarchy; subscriptions are not changed.
        if (deleted.permanent) {
          removeSubtree(deleted.parentFolderId, deleted.folderId);
        }
        return CompletableFuture.completedFuture(null);
      } else if (event instanceof FolderActivity.FolderRefreshed) {
        return CompletableFuture.completedFuture(null);
      }

      // Reached only by a local event type not listed above; with assertions disabled, it
      // completes without effect.
      assert false : "No handling for " + event.getClass().getSimpleName();
      return CompletableFuture.completedFuture(null);
    }

    /**
     * Example: a full update that subscribes 3 new folders yields 3, so the root is fetched again.
     * That fetch is diffed against the now-updated cache, finds nothing new, yields 0, and the
     * chain stops. The Void return type lets this sit inside thenApply.
     */
    private Void onSyncCount(int count, UUID folderToResync) {
      // Sync the folder again if any folders were found
      if (count > 0) scheduleFolderSync(folderToResync);
      return null;
    }

    private void addChild(UUID parent, FolderDTO child) {
      // Creates the parent's child set on first use; the insertion-ordered set keeps children in
      // the order first seen.
      childrenByParent.computeIfAbsent(parent, id -> new LinkedHashSet<>()).add(child);
    }

    private void removeSubtree(@Nullable UUID parent, UUID rootFolderId) {
      if (parent != null) {
        HashSet<FolderDTO> children = childrenByParent.get(parent);
        if (children != null) {
          // Detaches the folder from its parent's child set by matching on id.
          children.removeIf(folder -> rootFolderId.equals(folder.id));
        }
      }
      Stack<UUID> next = new Stack<>();
      next.push(rootFolderId);
      // Depth-first walk that removes the map entry of the folder and of every descendant reached
      // through those entries. Example: A with child B with child C removes the entries for A, B
      // and C in turn; a folder with no entry ends its branch.
      while (!next.isEmpty()) {
        UUID removed = next.pop();
        Collection<FolderDTO> removedChildren = childrenByParent.remove(removed);
        if (removedChildren != null) {
          next.addAll(removedChildren.stream().map(folder -> folder.id).toList());
        }
      }
    }

    private CompletionStage<Integer> syncInBatches(Collection<UUID> folders, Consumer<Collection<UUID>> consumer) {
      // Example: 2500 ids give batches of 1000, 1000 and 500. The first is sent on the calling
      // thread and the others about 500 ms and 1000 ms later on pool threads; the future then
      // completes with 2500. An empty collection completes with 0 at once.
      BatchIterator<UUID> batchIterator = new BatchIterator<>(folders, 1000);

      CompletableFuture<Integer> resultFuture = new CompletableFuture<>();
      Runnable batchJob = new Runnable() {
        private final Runnable self = this;

        @Override
        public void run() {
          List<UUID> batch = batchIterator.nextBatch();
          consumer.accept(batch);
          if (batchIterator.hasNext()) {
            CloudThreadUtilities.schedule(self, 500, TimeUnit.MILLISECONDS);
          } else {
            // The reported count is the full input size, not anything returned by the consumer.
            resultFuture.complete(folders.size());
          }
        }
      };

      if (batchIterator.hasNext()) {
        batchJob.run();
      } else {
        resultFuture.complete(0);
      }
      return resultFuture;
    }

    public CompletionStage<Integer> subscribeFolders(Collection<UUID> folders) {
      // Ids already recorded as subscribed are not sent again; the returned count covers only the
      // ids actually requested.
      List<UUID> foldersToSubscribe = folders.stream()
              .filter(folderId -> !subscribedFolders.contains(folderId))
              .collect(Collectors.toList());
      return syncInBatches(foldersToSubscribe, database::subscribeFolders)
              .thenApply(value -> {
                // Runs on whichever thread finished the last batch, once every batch has been
                // sent.
                subscribedFolders.addAll(foldersToSubscribe);
                return value;
              });
    }

    public CompletionStage<Integer> unsubscribeFolders(Collection<UUID> folders) {
      List<UUID> foldersToUnsubscribe = folders.stream().filter(subscribedFolders::contains).toList();
      // Every given id is sent to the server, but only those recorded as subscribed are removed
      // from the set; the count is the full input size.
      return syncInBatches(folders, database::unsubscribeFolders)
              .thenApply(value -> {
                foldersToUnsubscribe.forEach(subscribedFolders::remove);
                return value;
              });
    }

    private CompletionStage<Integer> applyFullUpdate(FolderSyncUpdate.FullFolderUpdate update) {
      // Update subscriptions first, then remember the new hierarchy
      Map<UUID, HashSet<FolderDTO>> latestChildren = update.folderHierarchy.foldersByParent;

      // If the subscription stage fails, thenApply is skipped and the cache keeps the old
      // hierarchy.
      return applySync(latestChildren, rootId)
              .thenApply(value -> {
                childrenByParent = latestChildren;
                return value;
              });
    }

    private CompletionStage<Integer> applySubfolderUpdate(FolderSyncUpdate.SubfolderUpdate update) {
      Map<UUID, HashSet<FolderDTO>> latestChildren = update.folderHierarchy.foldersByParent;
      return applySync(latestChildren, update.folderId)
              .thenApply(value -> {
                // Merges the subtree's parent entries into the existing cache instead of replacing
                // it, so entries elsewhere in the tree are kept.
                childrenByParent.putAll(latestChildren);
                return value;
              });
    }

    /**
     * Subscribes to folders that are new in the provided hierarchy and unsubscribes from folders that were removed.
     *
     * @param latestChildren Latest snapshot of the folder hierarchy to sync
     * @param syncedFolder Folder that was synced at the roots of updated tree
     * @return the number of folders to subscribe to
     */
    private CompletionStage<Integer> applySync(Map<UUID, HashSet<FolderDTO>> latestChildren, UUID syncedFolder) {
      List<UUID> unsubscribeFolders;
      List<UUID> subscribeFolders;
      // After a reconnect, a full sync subscribes to the whole tree; otherwise only the difference is applied
      boolean shouldUnsubscribeOldFolders = database.isConnected()
          && syncedFolder.equals(rootId)
          && needsResync.getAndSet(false);

      // The order of the && matters: needsResync is consumed only when connected and syncing the
      // root, so a subfolder sync or an offline sync leaves it set for later.
      if (shouldUnsubscribeOldFolders) {
        // No unsubscribes here: subscribedFolders was cleared on Close, so the whole tree is sent
        // again.
        subscribeFolders = folderAndDescendants(latestChildren, syncedFolder);
        unsubscribeFolders = Collections.emptyList();
      } else {
        // Added roots are expanded using the new hierarchy and removed roots using the old one,
        // because each subtree exists only in its own map.
        TreeUtilities.Difference<UUID> difference = diffFolders(childrenByParent, latestChildren, syncedFolder);
        subscribeFolders = collectFolders(latestChildren, difference.getAdded());
        unsubscribeFolders = collectFolders(childrenByParent, difference.getRemoved());
      }
      Logs.fine("Completed sync (will subscribe to new folders after this)");
      if (database.isConnected()) {
        // Both requests start at once, with the first batch of each sent on this thread. The
        // combined stage yields the subscribe count and fails if either request fails.
        return subscribeFolders(subscribeFolders).thenCombine(unsubscribeFolders(unsubscribeFolders), (subscribed, unsubscribed) -> subscribed);
      } else {
        // If disconnected we want to simply note that any new folders were encountered
        return CompletableFuture.completedFuture(subscribeFolders.size());
      }
    }

    private List<UUID> collectFolders(Map<UUID, HashSet<FolderDTO>> foldersByParent, Collection<UUID> roots) {
      // Roots without an entry in the given map are skipped; each kept root contributes itself
      // followed by its descendants.
      return roots.stream()
              .filter(foldersByParent::containsKey)
              .flatMap(uuid -> Stream.concat(Stream.of(uuid), descendantsOf(foldersByParent, uuid).stream()))
              .collect(Collectors.toList());
    }

    private TreeUtilities.Difference<UUID> diffFolders(Map<UUID, HashSet<FolderDTO>> oldParents, Map<UUID, HashSet<FolderDTO>> newParents, UUID parent) {
      return TreeUtilities.diff(oldParents, newParents, parent, item -> item.id);
    }

    private List<UUID> descendantsOf(Map<UUID, HashSet<FolderDTO>> foldersByParent, UUID folderId) {
      return TreeUtilities.descendants(foldersByParent, folderId, folder -> folder.id);
    }

    private List<UUID> folderAndDescendants(Map<UUID, HashSet<FolderDTO>> foldersByParent, UUID folderId) {
      List<UUID> folders = descendantsOf(foldersByParent, folderId);
      // The folder itself is appended after its descendants.
      folders.add(folderId);
      return folders;
    }
  }

  private static class BatchIterator<T> implements Iterator {
    private final List<T> items;
    private final int batchSize;
    private int offset = 0;

    private BatchIterator(Collection<T> items, int batchSize) {
      // The copy fixes the batch contents; List.copyOf throws on null ids.
      this.items = List.copyOf(items);
      this.batchSize = batchSize;
    }

    @Override
    public boolean hasNext() {
      // offset can pass the size after the last batch, which still ends iteration.
      return items.size() > offset;
    }

    public List<T> nextBatch() {
      // Call only while hasNext is true, because once offset exceeds the size, subList throws.
      // Example: 2500 items with size 1000 give offsets 0, 1000 and 2000, and the last batch is
      // items 2000 to 2499.
      List<T> batch = items.subList(offset, Math.min(offset + batchSize, items.size()));
      offset += batchSize;
      return batch;
    }

    @Override
    public Object next() {
      // The raw Iterator type means callers get the batch back as an Object.
      return nextBatch();
    }
  }
}
