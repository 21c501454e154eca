/*
 * Keeps an in-memory cache per shared-database folder of its documents, XML elements and
 * timestamps, and uses a background polling thread to bring the local folder tree and caches in
 * line with changes queued on the server. startMonitoring runs applyRecordedChanges once, then
 * calls syncRemoteChanges roughly every ten seconds. Each pass fetches the items queued since
 * lastSyncTime, updates folder names, groups, URNs and parents, and then calls
 * syncDatabaseContents and syncRecordTimestamps for each changed folder. Callers on other threads
 * bracket their work with beginTask and endTask, and while any such task is under ten minutes old,
 * syncing is postponed. setDatabaseService must be called before monitoring starts, and resetCache
 * must create a folder's cache before documents or elements are cached in it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.AdminPermissions;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Maintains a local cache of the database contents, and updates it with any changes
 * that have happened on the server.
 */
public final class SharedDatabaseMonitor {
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Service tree that folders are looked up in and changed through; set by setDatabaseService
     * and used by startMonitoring and stopMonitoring, so it has to be assigned first.
     */
    private ServerDatabaseService service;
    /**
     * Folder id to its cache; every access goes through synchronized(caches), directly or via
     * getCache.
     */
    private final Map<Integer, DatabaseCache> caches = new HashMap<>();
    /**
     * Snapshot of group id to the users in that group, kept from the previous findChangedDatabases
     * call so the next call can tell which groups changed.
     */
    private final Map<Integer, Set<User>> accessByDatabase = new HashMap<>();
    /**
     * Cleared by stopMonitoring; the polling loop and the sync methods check it between steps so a
     * stop takes effect part-way through a pass.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final String databaseName;
    private final SessionContext settings;
    private final DatabaseAccessor remoteClient;

    public SharedDatabaseMonitor(DatabaseAccessor remoteClient, String databaseName, SessionContext settings) {
        this.databaseName = databaseName;
        this.settings = settings;
        this.remoteClient = remoteClient;
    }

    /**
     * Only created by startMonitoring; stays null in test mode, so stopMonitoring and
     * waitForUpdate then have no thread to interrupt.
     */
    Thread pollingThread = null;

    /**
     * Minimum gap between the end of one sync pass and the start of the next, unless the thread is
     * interrupted.
     */
    private static final int pollDelayMillis = 10_000;

    /**
     * Static, so enabling it affects every monitor in the process.
     */
    private static boolean testMode = false;

    /**
     * Enables test mode, in which {@link #startMonitoring()} does not start polling.
     */
    static void enableForTests() {
        // Refuses to switch polling off outside a test run by throwing instead.
        if(TestGeneious.isRunningTest()) {
            testMode = true;
        } else {
            throw new IllegalStateException("Should only be run from tests");
        }
    }

    /**
     * Returns without starting anything in test mode, so nothing syncs automatically there.
     */
    public void startMonitoring() {
        if(testMode) {
            return;
        }
        synchronized(running) {
            running.set(true);
        }
        // The thread connects, seeds element timestamps once, then loops on sync and wait until
        // the service shuts down or running is cleared.
        pollingThread = new Thread("Monitor shared database(" + databaseName + ") for updates") {
            @Override
            public void run() {
                service.connect();
                applyRecordedChanges();
                while (!service.hasShutdownOrStartedShuttingDown() && running.get()) {
                    // An interrupt from waitForUpdate or stopMonitoring lands in sleep; it is
                    // swallowed so the outer loop re-checks its condition and, if still running,
                    // syncs again at once rather than waiting out the delay.
                    try {
                        long start = Logs.start();
                        syncRemoteChanges();
                        Logs.duration(start, 1000, "checking server DB with " + databaseName);
                        // Example: a pass ending at time T waits until T+10000 ms, in one-second
                        // sleeps, and then keeps waiting for as long as hasActiveTasks reports a
                        // task under ten minutes old.
                        long deadline = System.currentTimeMillis() + pollDelayMillis;
                        while (running.get() && (System.currentTimeMillis() < deadline || hasActiveTasks())) {
                            sleep(1000);
                        }
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        };
        // Daemon, so the poller alone does not keep the JVM alive.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    /**
     * Seeds the element timestamps of the known caches from the user entries on the server.
     */
    private void applyRecordedChanges() {
        try {
            // Each entry's id picks a folder cache, and its key and timestamp are stored as an
            // element timestamp without an element; users whose folder has no cache are skipped.
            for (UserEntry user : remoteClient.listAllUsers()) {
                DatabaseCache cache = getCache(user.id);
                if(cache != null) {
                    cache.setElementTimestamp(user.key, user.timestamp);
                }
            }
        } catch (DatabaseServiceException ignored) {
            // Don't update cache, but let startup continue
        }
    }

    /**
     * Returns null when no cache exists for the id; callers check this or rely on resetCache
     * having run.
     */
    private DatabaseCache getCache(int id) {
        synchronized(caches) {
            return caches.get(id);
        }
    }

    public void stopMonitoring(boolean wait) {
        // A connection still in the Connecting state is driven through connect before the thread
        // is stopped.
        if (service.connection.getStatus() == ConnectionStatus.Connecting) {
            service.connect();
        }
        boolean wasRunning;
        // getAndSet under the same lock that startMonitoring and waitForUpdate use, so only one
        // caller sees wasRunning as true and interrupts the thread.
        synchronized(running) {
            wasRunning = running.getAndSet(false);
        }
        if (pollingThread != null && wasRunning) {
            // Dropping all task records means later endTask calls find no record and return early;
            // their assertion allows this because running is already false.
            taskCounts.clear();
            pollingThread.interrupt();
            if (wait) {
                try {
                    pollingThread.join();
                } catch (InterruptedException ex) {
                    Logs.info("InterruptedException while waiting for DatabaseModificationMonitor.pollingThread to finish: " + ex.getMessage());
                }
            }
        }
        // Reset so that the next start asks the server for every queued item from time zero.
        lastSyncTime = 0L;
    }

    /**
     * Tasks in progress per thread. While any of them is active, syncing is skipped.
     */
    private final Map<Thread, TaskRecord> taskCounts = new HashMap<>();

    /**
     * Registers a task on the current thread.
     * {@link #endTask()} must be called after finishing a task.
     */
    public void beginTask() {
        // Each thread has one record; nested beginTask calls on the same thread only raise the
        // count and keep the first start time, so the ten-minute timeout runs from the outermost
        // call.
        synchronized (taskCounts) {
            TaskRecord record = taskCounts.get(Thread.currentThread());
            if(record != null) {
                record.count++;
            } else {
                taskCounts.put(Thread.currentThread(), new TaskRecord());
            }
        }
    }

    /**
     * Notifies that a task of the current thread has finished.
     */
    public void endTask() {
        synchronized (taskCounts) {
            TaskRecord record = taskCounts.get(Thread.currentThread());
            // With no record, the call is tolerated only after monitoring has stopped, when
            // stopMonitoring has cleared the map.
            if (record == null) {
                assert !running.get() : "Thread attempted to notify about task finishing but didn't have a task registered";
                return;
            }
            // The record is removed when the count reaches zero, so a thread calling beginTask
            // twice needs two endTask calls.
            record.count--;
            if(record.count == 0) {
                taskCounts.remove(Thread.currentThread());
            }
        }
    }

    /**
     * Copies the records under the lock and checks them outside it. A task counts as active only
     * for taskTimeoutMillis after it began; for example, one begun at time S stops blocking syncs
     * at S+600000 ms even if endTask is never called.
     */
    private boolean hasActiveTasks() {
        boolean active = false;
        Collection<TaskRecord> values;
        synchronized(taskCounts) {
            values = new ArrayList<>(taskCounts.values());
        }
        for (TaskRecord record : values) {
            if (System.currentTimeMillis() < record.startTime + taskTimeoutMillis) {
                active = true;
            }
        }
        return active;
    }

    /**
     * One per thread: startTime is fixed when the first task on that thread begins, and count is
     * the number of unfinished beginTask calls.
     */
    private class TaskRecord {
        long startTime = System.currentTimeMillis();
        int count = 1;
    }

    /**
     * Synchronized on the monitor itself, which syncRemoteChanges also holds, so the read waits
     * until any running sync pass has finished.
     */
    synchronized int getUpdateCount() {
        return updateCount.get();
    }

    /**
     * Incremented once at the end of each sync pass that completes without returning early;
     * waitForUpdate watches it.
     */
    private AtomicInteger updateCount = new AtomicInteger(0);

    /**
     * Upper bound of the server changes already fetched, in epoch milliseconds; passed to
     * getQueuedItems as the lower bound of the next query.
     */
    long lastSyncTime = 0;

    /**
     * 1000 * 60 * 10 = 600000 ms, or ten minutes.
     */
    private static final long taskTimeoutMillis = 1000 * 60 * 10;

    private static final int maxWaitSeconds = 30;

    /**
     * Kicks the monitor, if it is running, and waits up to 30 seconds for an update.
     * @return seconds waited for the update
     */
    public int waitForUpdate() {
        // The count is taken before the interrupt, so a pass that finishes after the kick always
        // counts as the update waited for.
        int initialCount = getUpdateCount();
        synchronized (running) {
            // Interrupting cuts the poller's sleep short so it syncs at once; when nothing is
            // polling, the loop below simply runs out after maxWaitSeconds.
            if (pollingThread != null && running.get()) {
                pollingThread.interrupt();
            }
        }

        int time = 0;
        // Checks once per second; returns 0 if the count has already moved and at most 30 if no
        // pass completes in time.
        while (time < maxWaitSeconds && getUpdateCount() <= initialCount) {
            ThreadUtilities.sleep(1000);
            time++;
        }
        return time;
    }

    /**
     * Advances lastSyncTime to the newest lastModified among the caches, leaving out any that lie
     * ahead of the local clock; lastSyncTime is never lowered here.
     */
    void updateLastSyncTime() {
        synchronized (caches) {
            for (DatabaseCache cache : caches.values()) {
                if (cache.lastModified.getTime() > System.currentTimeMillis()) {
                    continue;
                }
                lastSyncTime = Math.max(lastSyncTime, cache.lastModified.getTime());
            }
        }
    }

    /**
     * Runs the task on the calling thread and returns its result; it does not register a task
     * through beginTask.
     */
    public <T> T runTask(Task<T> task) {
        return task.execute();
    }

    /**
     * Fetches the items changed on the server since the last sync and applies them
     * to the local folders and caches.
     */
    private synchronized void syncRemoteChanges() {
        try {
            // Session validation and refresh happen first; a DatabaseServiceException from either
            // ends the pass in the catch below with nothing changed.
            settings.validate();
            remoteClient.refreshSession(service);

            // Fetched before the active-task check; if tasks are active, the pass returns before
            // lastSyncTime is advanced, so the same items are requested again next time.
            List<QueuedItem> queuedItems = remoteClient.getQueuedItems(settings.getSessionKey(),
                    lastSyncTime);

            if (hasActiveTasks()) {
                return;
            }

            for (QueuedItem item : queuedItems) {
                // Items dated ahead of the local clock do not advance lastSyncTime, so it never
                // moves past the current time.
                if (item.timestamp.getTime() > System.currentTimeMillis()) {
                    continue;
                }
                lastSyncTime = Math.max(lastSyncTime, item.timestamp.getTime());
                // Under tests each counted item also adds one millisecond to lastSyncTime.
                if(TestGeneious.isRunningTest()) {
                    lastSyncTime += 1;
                }
            }

            /*
             * Folder id to parent id, for folders that need attaching to their parent.
             */
            Map<Integer, Integer> cachedParentMap = new HashMap<>();
            // Queried once per pass; a group id in this list forces the group to be reapplied and
            // the children to be refreshed for every folder in that group.
            List<Integer> changedGroupIds = findChangedDatabases();
            for (QueuedItem item_ : queuedItems) {
                DatabaseCache cache = getCache(item_.id);
                // No cache means this client has not yet set up the folder.
                if (cache == null) {
                    // New, undeleted folders are collected with their parent ids and attached
                    // after this loop.
                    if (!item_.deleted) {
                        cachedParentMap.put(item_.id, item_.parentId);
                    } else {
                        if (!running.get()) {
                            return;
                        }
                        service.createFolder(item_.id, item_.folderName, item_.timestamp);
                        if (!running.get()) {
                            return;
                        }
                    }
                } else {
                    // A folder with a cache but no node in the tree is skipped for this pass.
                    ServiceTreeNode folderNode = service.findNode(item_.id);
                    if (folderNode == null) {
                        continue;
                    }
                    // Most of the work runs only when the queued timestamp differs from the cached
                    // lastModified; the access, active and group checks below run in either case.
                    if (!item_.timestamp.equals(cache.lastModified)) {
                        boolean updated = false;
                        GeneiousService previousService = folderNode.resolveParentService();
                        // The folder has moved when its current parent's type, used as its folder
                        // id, differs from the queued parentId. It is reparented only when both
                        // nodes are ServerDatabaseService; otherwise the normal update path runs.
                        if (previousService instanceof ServiceTreeNode && item_.parentId != ((ServiceTreeNode) previousService).getType()) {
                            ServiceTreeNode newParent = service.findNode(item_.parentId);
                            if (folderNode instanceof ServerDatabaseService && newParent instanceof ServerDatabaseService) {
                                if (!running.get()) {
                                    return;
                                }
                                ((ServerDatabaseService) folderNode).reparentTo((ServerDatabaseService) newParent);
                                if (!running.get()) {
                                    return;
                                }
                                updated = true;
                            }
                        }

                        // After a reparent, name, group, URN and contents are not synced and
                        // cache.lastModified is left unchanged in this pass.
                        if (!updated) {
                            if (!item_.folderName.equals(folderNode.getFolderName())) {
                                updateFolderName(item_.id, item_.folderName);
                            }

                            // the group of the root folder is never changed
                            if ((item_.group != folderNode.getGroup() || changedGroupIds.contains(item_.group)) && item_.id != 1) {
                                folderNode.setGroup(item_.group);
                            }

                            // Covers a URN that changed, appeared or went from null to set; a URN
                            // going from set to null also counts as changed, since equals on the
                            // old value fails.
                            URN currentFolderUrn = folderNode.getFolderUrn();
                            if ((currentFolderUrn != null && !currentFolderUrn.equals(item_.folderUrn)) || (currentFolderUrn == null && item_.folderUrn != null)) {
                                folderNode.setFolderUrn(item_.folderUrn);
                            }

                            // Contents are synced before lastModified is stored, so the new
                            // timestamp is only recorded if neither sync throws.
                            syncDatabaseContents(item_.id);
                            syncRecordTimestamps(item_.id);
                            // Recording the server timestamp makes the next pass skip this block
                            // until the folder changes again.
                            cache.lastModified = item_.timestamp;
                        }
                    }
                    // When the node type no longer matches the user's admin access for the group,
                    // the folder is attached again under its parent and queued for the attach step
                    // below.
                    if (!item_.deleted) {
                        if (isAccessMismatch(folderNode, item_.group)) {
                            if (folderNode.resolveParentService() instanceof ServerDatabaseService parent) {
                                parent.setChildAttached(folderNode, true);
                                cachedParentMap.put(item_.id, parent.getType());
                            }
                        }
                    }
                    // Children are refreshed only when access to the group flips in either
                    // direction.
                    boolean active = settings.canAccessGroup(item_.group);
                    if (active != cache.active) {
                        cache.active = active;
                        if (folderNode instanceof ServerDatabaseService) {
                            ((ServerDatabaseService) folderNode).refreshChildren();
                        }
                    }

                    if (changedGroupIds.contains(item_.group) && folderNode instanceof ServerDatabaseService) {
                        // Update the records (permissions/groups) for a database if there have been group changes
                        ((ServerDatabaseService) folderNode).refreshChildren();
                    }
                }
            }

            // Checked once more so that a stop during the loop above skips attaching new folders
            // and leaves updateCount unchanged.
            if (!running.get()) {
                return;
            }

            /*
             * Attaches new folders whose parent is known locally and is not itself new.
             */
            for (Map.Entry<Integer, Integer> entry : cachedParentMap.entrySet()) {
                int id = entry.getKey();
                int parentId = entry.getValue();
                // A folder is attached only when its parent is not itself new in this pass and it
                // has no node yet. For example, with 7 under 3 and 8 under 7, only 7 is attached
                // here, under node 3.
                if (!cachedParentMap.containsKey(parentId) && service.findNode(id) == null) {
                    FolderInfoProvider newFolderInfo = remoteClient.getFolderInfo(id);
                    ServiceTreeNode parentNode = service.findNode(parentId);
                    if (parentNode instanceof ServerDatabaseService) {
                        if (!running.get()) {
                            return;
                        }
                        ((ServerDatabaseService) parentNode).applyFolderInfo(newFolderInfo);
                        if (!running.get()) {
                            return;
                        }
                    }
                }
            }

            // Reached only when the pass ran to the end; every early return above leaves the count
            // unchanged, so waitForUpdate keeps waiting.
            updateCount.incrementAndGet();
        } catch (DatabaseServiceException e) {
            // Failures during shutdown or after a stop are not logged; in every case the pass ends
            // and the poller tries again after the delay.
            if (!service.hasShutdownOrStartedShuttingDown() && running.get()) {
                logger.log(Level.WARNING, "Shared Database DMM failed to apply detected remote changes: " + e.getMessage(), e);
                Logs.warning( e.getMessage());
                Logs.warning( ErrorUtilities.f(e));
            }
        }
    }

    /**
     * Returns the ids of groups whose users changed, appeared or went away since the last call.
     */
    private List<Integer> findChangedDatabases() {
        // On any server error the empty list is returned and the previous snapshot is kept, so
        // nothing is reported as changed this time.
        List<Integer> changedGroupIds = new ArrayList<>();
        Map<AdminPermissions, Map<User, Set<String>>> groupUsers;
        try {
            Set<Integer> allGroups = new HashSet<>();
            List<AdminPermissions> groups = remoteClient.getAdminAccessor().listGroups(settings.getSessionKey());
            // Groups come from both this session's permissions and the server's group list, so a
            // group missing from either source is still checked.
            allGroups.addAll(settings.getGroupPermissions().keySet());
            allGroups.addAll(groups.stream().map(group -> group.groupId).collect(Collectors.toSet()));
            // Skip system groups
            allGroups.removeIf(AdminPermissions::isSystemGroup);
            // Users are fetched for the union of group ids, with system groups left out.
            groupUsers = remoteClient.getAdminAccessor().getUsersByGroup(new ArrayList<>(allGroups));
        } catch (DatabaseServiceException e) {
            return changedGroupIds;
        }
        // Example: with the previous snapshot {5:[a], 6:[b]} and the server now returning {5:[a,
        // c]}, group 5 is reported because its set differs and group 6 because it is left over;
        // the snapshot becomes {5:[a, c]}. On the first call every group is reported.
        synchronized (accessByDatabase) {
            Map<Integer, Set<User>> newAccessByDatabase = new HashMap<>();
            for (AdminPermissions group : groupUsers.keySet()) {
                Map<User, Set<String>> users = groupUsers.get(group);
                Set<User> existingUserIds = users.keySet();
                newAccessByDatabase.put(group.groupId, existingUserIds);
                // Each group still present is removed from the old snapshot, so whatever remains
                // afterwards is a group that has disappeared.
                Set<User> cachedUserIds = accessByDatabase.remove(group.groupId);
                if(cachedUserIds == null || !cachedUserIds.equals(existingUserIds)) {
                    changedGroupIds.add(group.groupId);
                }
            }
            if(!accessByDatabase.isEmpty()) {
                changedGroupIds.addAll(accessByDatabase.keySet());
            }
            accessByDatabase.clear();
            accessByDatabase.putAll(newAccessByDatabase);
        }
        return changedGroupIds;
    }

    /**
     * Fills the snapshot from the server on first use, or when the previous fetch left it empty,
     * and returns the map the monitor itself keeps.
     */
    public Map<Integer, Set<User>> getAccessByDatabase() {
        synchronized (accessByDatabase) {
            if(accessByDatabase.isEmpty()) {
                findChangedDatabases();
            }
            return accessByDatabase;
        }
    }

    /**
     * True when the node shows no access while the user has admin rights on the group, or a full
     * database node while the user does not.
     */
    private boolean isAccessMismatch(ServiceTreeNode folderNode, int group) throws DatabaseServiceException{
        return (folderNode instanceof NoAccessServerDatabaseService && settings.hasAdminAccess(group))
                || (folderNode instanceof ServerDatabaseService && !settings.hasAdminAccess(group));
    }

    private void updateFolderName(int folderId, String folderName) {
            // The root folder, id 1, is never renamed.
            if(folderId == 1) {
                return;
            }
            ServiceTreeNode node = service.findNode(folderId);
            if (node != null) {
                node.setFolderName(folderName);
            }
    }

    /**
     * Depth-first, so the caches of all descendant folders are dropped before the folder's own
     * cache.
     */
    void removeDatabase(ServiceTreeNode serviceTreeNode) {
        for (GeneiousService service : serviceTreeNode.listChildServices()) {
            if (service instanceof ServiceTreeNode) {
                removeDatabase((ServiceTreeNode) service);
            }
        }
        int id = serviceTreeNode.getType();
        synchronized(caches) {
            caches.remove(id);
        }
    }

    /**
     * Brings the child folders and documents of a folder in line with the server.
     */
    private void syncDatabaseContents(final int folderId) throws DatabaseServiceException {
        // Only ServerDatabaseService nodes have contents to sync; this method also expects a cache
        // for the folder, since cache is used without a null check.
        if(!(service.findNode(folderId) instanceof ServerDatabaseService folder)) {
            return;
        }
        DatabaseCache cache = getCache(folderId);

        FolderInfoProvider information = remoteClient.getFolderInfo(folderId);

        // cache a set of folder ids so we don't have to loop over them multiple times
        Set<Integer> childIds = new HashSet<>();
        // Child folders that are attached locally but no longer listed on the server are detached
        // below.
        for (FolderInfoProvider childInfo : information.getChildren()) {
            childIds.add(childInfo.getFolder().id);
        }

        for(GeneiousService s : folder.getChildServices()) {
            if(s instanceof ServiceTreeNode) {
                ServiceTreeNode childFolder = (ServiceTreeNode)s;
                if(!childIds.contains(childFolder.getType())) {
                    if(!running.get()) {
                        return;
                    }
                    folder.setChildAttached(childFolder, false);
                    if(!running.get()) {
                        return;
                    }
                }
            }
        }

        // Turns documents reclaimed by the garbage collector into null placeholders, so they still
        // count as known for hasDocument but have no reference to update.
        cache.removeNullEntries();

        boolean anyNeedInitialised = false;

        Set <URN> documentUrns = new HashSet<>();

        // One entry per document the server lists in the folder, with its current timestamps.
        List<FolderEntry> documentEntries = remoteClient.listFolderEntries(folderId, settings.getSessionKey());

        for(FolderEntry entry : documentEntries) {
            URN urn;
            try {
                urn = new URN(entry.urn);

            } catch (MalformedURNException ex) {
                // Rethrown as an unchecked exception; syncRemoteChanges only catches
                // DatabaseServiceException.
                throw new IllegalStateException(ex);
            }

            // Read before addPlaceholder, so it tells whether the URN was known before this pass,
            // loaded or not.
            boolean hadDocument = cache.hasDocument(urn);
            DocumentReference ref = cache.getDocumentRef(urn);
            // Only documents still loaded in memory are updated; placeholders are skipped.
            if(ref != null) {
                // A changed main timestamp means fetching the document's row from the server and
                // pushing its element into the live document; if no row comes back, the cached
                // timestamp stays as it was.
                if(!ref.getTimestamp().equals(entry.timestamp)) {
                    Timestamp newTimestamp = entry.timestamp;
                    List<DocumentRow> rows = remoteClient.getDocumentRows(Collections.singletonList(urn), settings.getSessionKey(), ProgressListener.EMPTY);
                    if(rows.size() != 0) {
                        ref.updateDocument(newTimestamp, rows.get(0).element);
                    }
                } else {
                    // When the main timestamp matches, the primary and secondary additional-XML
                    // timestamps are compared separately, and only the one that changed is
                    // reported.
                    if(entry.primaryTimestamp != null && !entry.primaryTimestamp.equals(ref.primaryTimestamp)) {
                        ref.updateAdditionalXml(false, entry.primaryTimestamp);
                    }
                    if(entry.secondaryTimestamp != null && !entry.secondaryTimestamp.equals(ref.secondaryTimestamp)) {
                        ref.updateAdditionalXml(true, entry.secondaryTimestamp);
                    }
                }
            }
            // A URN seen for the first time gets a placeholder and is added to the folder.
            if(!hadDocument) {
                cache.addPlaceholder(urn);
                if(!running.get()) {
                    return;
                }
                folder.addDocument(urn, cache.initialised);
                if(!running.get()) {
                    return;
                }
                anyNeedInitialised = true;
            }
            documentUrns.add(urn);
        }

        // Loaded documents that vanished from the server are collected here and removed after the
        // lock on the cache is released.
        List<AnnotatedPluginDocument> documentsToRemove = new ArrayList<>();

        int documentsWithoutReferences = 0;

        /*
         * Any documents which were on the server before but not now need removing from the local child list.
         */
        synchronized(cache) {
            // getDocumentUrns returns the live key set, so it is iterated while holding the
            // cache's lock.
            for(URN urn : cache.getDocumentUrns()) {
                if(!documentUrns.contains(urn)) {
                    AnnotatedPluginDocument document = cache.getDocument(urn);
                    // A null here is a placeholder or a document the garbage collector reclaimed;
                    // such entries can't be passed to removeDocument and only force a view
                    // refresh.
                    if(document == null) {
                        // documents that have not been loaded
                        documentsWithoutReferences++;
                    } else {
                        documentsToRemove.add(document);
                    }
                }
                if(!running.get()) {
                    return;
                }
            }
        }

        if(!running.get()) {
            return;
        }

        for(AnnotatedPluginDocument document : documentsToRemove) {
            folder.removeDocument(document, false);
            if(!running.get()) {
                return;
            }
        }

        // The view is refreshed when new documents arrived before the first complete sync of this
        // folder, or when unloaded documents disappeared.
        if((anyNeedInitialised && !cache.initialised) || documentsWithoutReferences > 0) {
            folder.refreshView();
        }

        // Set only when every step above ran without an early return.
        cache.initialised = true;
    }

    /**
     * Brings the cached element timestamps of a folder in line with the server.
     */
    private void syncRecordTimestamps(int folderId) throws DatabaseServiceException {
        // Only full database nodes hold element records.
        ServiceTreeNode node = service.findNode(folderId);
        if(!(node instanceof ServerDatabaseService)) {
            return;
        }

        DatabaseCache cache = getCache(folderId);
        // A copy that leaves out entries cached as NULL_ELEMENT, so those keys look new and are
        // reset to their server timestamp below.
        Map<String, Timestamp> timestampMap = cache.getElementTimestamps();

        // One entry per record key on the server, with its last change time.
        List<UserEntry> users = remoteClient.listUsers(folderId);
        boolean userChanged = false;
        // Keys still in this set after the loop are no longer on the server.
        Set<String> cachedKeys = new HashSet<>(timestampMap.keySet());
        for(UserEntry user : users) {
            String key = user.key;
            Timestamp timestamp = user.timestamp;
            Timestamp previousTimestamp = timestampMap.get(key);
            // Example: cached {k1:T1, k2:T2} and server {k1:T1', k3:T3} store timestamps for k1
            // and k3 without elements, drop k2 and trigger one refreshRecords.
            if(previousTimestamp == null || !timestamp.equals(previousTimestamp)) {
                userChanged = true;
                // Setting only the timestamp drops the cached element
                cache.setElementTimestamp(key, timestamp);
            }
            cachedKeys.remove(key);
        }
        // Entries held as NULL_ELEMENT were never in cachedKeys and so are not removed here.
        cache.removeElements(cachedKeys);
        // Records are refreshed once per folder, not once per changed key.
        if(userChanged || !cachedKeys.isEmpty()) {
            ((ServerDatabaseService)node).refreshRecords();
        }
    }

    /**
     * Updates the timestamp of a document already in the cache; an unknown folder, unknown URN or
     * null placeholder is ignored, and a null timestamp is rejected.
     */
    void recordDocumentTimestamp(int folderId, URN urn, Timestamp timestamp) {
        DatabaseCache cache = getCache(folderId);
        if (cache != null) {
            synchronized(cache) {
                DocumentReference reference = cache.getDocumentRef(urn);
                if (reference == null) {
                    return;
                }
                reference.setTimestamp(timestamp);
            }
        }
    }

    /**
     * Records the primary or secondary field timestamp of a cached document.
     */
    void recordFieldTimestamp(int folderId, URN urn, boolean secondary, Timestamp timestamp) {
        // Unlike recordDocumentTimestamp, a null timestamp is stored as given.
        DatabaseCache cache = getCache(folderId);
        if (cache != null) {
            synchronized(cache) {
                DocumentReference reference = cache.getDocumentRef(urn);
                if (reference == null) {
                    return;
                }
                reference.setFieldTimestamp(secondary, timestamp);
            }
        }
    }

    /**
     * Set or reset the timestamp for a folder cache
     * @param folderId id of the folder set the timestamp for
     * @param lastModified timestamp to set
     */
    public void setCacheTimestamp(int folderId, Timestamp lastModified) {
        // Folders without a cache are ignored.
        DatabaseCache cache = getCache(folderId);
        if(cache != null) {
            synchronized(cache) {
                cache.lastModified = lastModified;
            }
        }
    }

    /**
     * Adds or replaces a cache entry, preserving any cached documents
     * @param folder folder to reset the cache on
     * @param lastModified last modified timestamp for the folder
     * @param name name of the folder
     */
    public void resetCache(ServiceTreeNode folder, Timestamp lastModified, String name, boolean readOnly, boolean active) {
        // The folder's type is used as its folder id.
        int folderId = folder.getType();
        synchronized(caches) {
            // Holds the values view of the old cache's map, which stays readable after that cache
            // is replaced.
            Collection<DocumentReference> documents = null;
            if(caches != null) {
                DatabaseCache cache = caches.get(folderId);
                // Documents survive a reset, while the element entries of the old cache are lost.
                if(cache != null) documents = caches.get(folderId).documents.values();
            }
            // A new cache starts with initialised false.
            DatabaseCache cache = new DatabaseCache(name, lastModified, readOnly, active);
            caches.put(folderId, cache);
            if(documents != null) {
                // Null placeholders and documents the garbage collector has reclaimed are not
                // carried over.
                for(DocumentReference ref : documents) {
                    //restore documents to new cache
                    if(ref == null) continue;
                    AnnotatedPluginDocument apd = ref.get();
                    if(apd == null) continue;
                    // Re-enters the caches lock through getCache, which Java allows, and stores
                    // the document in the new cache with its old timestamp.
                    cacheDocument(folderId, apd, ref.getTimestamp());
                    if (folder instanceof ServerDatabaseService) {
                        ServerDatabaseService db = (ServerDatabaseService) folder;
                        // documents of a group 2 folder are given the connection's parent service
                        if(db.getGroup() == 2) {
                            // The connection's parent service is used instead of the folder
                            // itself.
                            db = db.connection.getParentService();
                        }
                        apd.setDatabase(db);
                    }
                }
            }
        }
    }

    /**
     * Caches a document along with the timestamp of its last modification.
     * @param folderId folder to cache the document in
     * @param document document instance to cache
     * @param timestamp last modification timestamp of the document
     */
    public void cacheDocument(int folderId, AnnotatedPluginDocument document, Timestamp timestamp) {
        // The folder must already have a cache from resetCache; otherwise the call fails with a
        // NullPointerException.
        DatabaseCache cache = getCache(folderId);
        cache.putDocument(document, timestamp);
    }

    /**
     * Get cached document from a folder
     * @param folderId id of the folder to attempt to get the cached document from
     * @param documentUrn URN of the document to get
     * @return the cached document, null if not found
     */
    public AnnotatedPluginDocument getCachedDocument(int folderId, URN documentUrn) {
        // Returns null for an unknown folder, an unknown URN, a placeholder or a reclaimed
        // document alike.
        DatabaseCache cache = getCache(folderId);
        if(cache == null) {
            return null;
        } else synchronized(cache) {
            return cache.getDocument(documentUrn);
        }
    }

    /**
     * Removes a document from the caches and returns its cached timestamp
     * @param documentUrn URN of the document to get the cached timestamp for
     * @return cached timestamp of the document, null if not found
     */
    public Timestamp getDocumentTimestamp(URN documentUrn) {
        // Caches are searched in HashMap order and the first timestamp found is returned; a null
        // placeholder is removed but gives null, so the search continues.
        synchronized(caches) {
            for(DatabaseCache cache : caches.values()) {
                Timestamp timestamp = cache.removeDocument(documentUrn);
                if(timestamp != null) {
                    return timestamp;
                }
            }
        }
        return null;
    }

    /**
     * Marks a key known to have no value, so that a cached absence can be told apart from a
     * missing or reclaimed entry, which read as null.
     */
    public static final Element NULL_ELEMENT = new Element("null_value");

    /**
     * Get cached XML element from the cache
     * @param folderId id of the folder to attempt to get the cached element from
     * @param key index of the element to get
     * @return the cached element, null if not found
     */
    public Element getCachedElement(int folderId, String key) {
        // Returns null both for an unknown folder and for a key held only as a timestamp.
        DatabaseCache cache = getCache(folderId);
        if(cache == null) {
            return null;
        } else synchronized(cache) {
            return cache.getElement(key);
        }
    }

    /**
     * Caches an element along with its last modification timestamp.
     * Elements cached as NULL_ELEMENT are left out of the element timestamps.
     *
     * @param folderId folder to cache the element in
     * @param key index to cache the element with
     * @param element element to cache
     * @param timestamp last modification timestamp of the element
     */
    public void cacheElement(int folderId, String key, Element element, Timestamp timestamp) {
        // As with cacheDocument, the folder's cache must exist.
        DatabaseCache cache = getCache(folderId);
        cache.putElement(key, element, timestamp);
    }

    /**
     * Unknown folders are ignored.
     */
    void removeCachedElement(int folderId, String key) {
        DatabaseCache cache = getCache(folderId);
        if(cache != null) {
            cache.removeElement(key);
        }
    }

    /**
     * Must be called before startMonitoring and stopMonitoring, which both use the service.
     */
    public void setDatabaseService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * Per-folder state: lastModified is compared with queued items, active records group access,
     * and initialised is set after the first complete content sync. Every method is synchronized
     * on the cache.
     */
    private static class DatabaseCache {
        String folderName;
        Timestamp lastModified;
        final boolean readOnly;
        boolean active;
        boolean initialised;
        /**
         * A null value is a placeholder for a URN known from the server whose document is not held
         * in memory.
         */
        private final Map<URN,DocumentReference> documents;
        /**
         * An entry may hold only a timestamp, with a null element, when seeded from server records
         * before the element is loaded.
         */
        private final Map<String, ElementReference> elements;

        public DatabaseCache(String folderName, Timestamp lastModified, boolean readOnly, boolean active) {
            this.folderName = folderName;
            this.lastModified = lastModified;
            this.readOnly = readOnly;
            this.active = active;
            documents = new HashMap<>();
            elements = new HashMap<>();
            initialised = false;
        }

        /**
         * Entries are set to null in place rather than removed, so their URNs stay known for
         * hasDocument and for the removal check in syncDatabaseContents.
         */
        synchronized void removeNullEntries() {
            List<URN> nullKeys = new ArrayList<>();
            for (Map.Entry<URN, DocumentReference> t : documents.entrySet()) {
                DocumentReference ref = t.getValue();
                if (ref != null && ref.get() == null) {
                    nullKeys.add(t.getKey());
                }
            }
            for (URN urn : nullKeys) {
                documents.put(urn, null);
            }
        }

        /**
         * Returns the live key set, not a copy; callers must hold the cache's lock while iterating
         * it.
         */
        synchronized Set<URN> getDocumentUrns() {
            return documents.keySet();
        }

        synchronized DocumentReference getDocumentRef(URN urn) {
            return documents.get(urn);
        }

        synchronized AnnotatedPluginDocument getDocument(URN urn) {
            DocumentReference ref = getDocumentRef(urn);
            return ref == null ? null : ref.get();
        }

        /**
         * Keyed by the document's own URN, and any earlier entry or placeholder is replaced.
         */
        synchronized void putDocument(AnnotatedPluginDocument apd, Timestamp timestamp) {
            documents.put(apd.getURN(), new DocumentReference(apd, timestamp));
        }

        /**
         * The entry is removed even when it is a placeholder, in which case null is returned.
         */
        synchronized Timestamp removeDocument(URN urn) {
            DocumentReference ref = documents.remove(urn);
            return ref != null ? ref.getTimestamp() : null;
        }

        synchronized boolean hasDocument(URN urn) {
            return documents.containsKey(urn);
        }

        /**
         * Never overwrites an existing entry, so a loaded document keeps its reference.
         */
        synchronized void addPlaceholder(URN urn) {
            if(!documents.containsKey(urn)) {
                documents.put(urn, null);
            }
        }

        /**
         * Replaces any earlier entry for the key.
         */
        synchronized void putElement(String key, Element element, Timestamp timestamp) {
            elements.put(key, new ElementReference(element, timestamp));
        }

        synchronized Element getElement(String key) {
            ElementReference ref = elements.get(key);
            return ref == null ? null : ref.get();
        }

        synchronized void removeElement(String key) {
            elements.remove(key);
        }

        /**
         * Entries whose element is null or reclaimed are still included; only entries holding
         * NULL_ELEMENT are left out.
         */
        synchronized Map<String, Timestamp> getElementTimestamps() {
            Map<String, Timestamp> timestampMap = new HashMap<>();
            for(Map.Entry<String, ElementReference> t : elements.entrySet()) {
                ElementReference reference = t.getValue();
                if (NULL_ELEMENT.equals(reference.get()))  {
                   continue;
                }
                timestampMap.put(t.getKey(), reference.getTimestamp());
            }
            return timestampMap;
        }

        /**
         * Overwrites any cached element, so the next read of the key returns null and the element
         * is loaded again.
         */
        synchronized void setElementTimestamp(String key, Timestamp timestamp) {
            putElement(key, null, timestamp);
        }

        synchronized void removeElements(Collection<String> keys) {
            for(String key : keys) {
                elements.remove(key);
            }
        }
    }

    /**
     * Couples a soft reference, whose object the garbage collector may reclaim under memory
     * pressure, with a timestamp that is kept as long as the entry is.
     */
    private static abstract class TimestampedReference<T> {
        final SoftReference<T> ref;
        Timestamp timestamp;

        /**
         * A null timestamp is rejected here and in setTimestamp, so getTimestamp never returns
         * null.
         */
        TimestampedReference(T object, Timestamp timestamp) {
            if(timestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }
            // The referent may be null, as in an element entry that holds only a timestamp.
            ref = new GeneiousSoftReference<>(object);
            this.timestamp = timestamp;
        }

        Timestamp getTimestamp() {
            return timestamp;
        }

        void setTimestamp(Timestamp timestamp) {
            if(timestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }
            this.timestamp = timestamp;
        }

        T get() {
            return ref.get();
        }
    }

    /**
     * Adds the primary and secondary additional-XML timestamps that syncDatabaseContents compares
     * with the server's.
     */
    private static class DocumentReference extends TimestampedReference<AnnotatedPluginDocument> {
        public DocumentReference(AnnotatedPluginDocument object, Timestamp timestamp) {
            super(object, timestamp);
        }

        /**
         * The new element reaches the document only if it is still in memory; the timestamp is
         * updated either way.
         */
        void updateDocument(Timestamp newTimestamp, Element element) {
            if(newTimestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }
            AnnotatedPluginDocument apd = get();
            if (apd != null) {
                apd.documentChanged(element);
            }
            setTimestamp(newTimestamp);
        }

        /**
         * Both start as null, so the first non-null timestamp from the server counts as a change.
         */
        Timestamp primaryTimestamp = null;
        Timestamp secondaryTimestamp = null;
        /**
         * The flag chooses the field: true for secondary, false for primary; null is accepted.
         */
        void setFieldTimestamp(boolean isSecondary, Timestamp timestamp) {
            if (isSecondary) {
                secondaryTimestamp = timestamp;
            } else {
                primaryTimestamp = timestamp;
            }

        }

        /**
         * A reclaimed document is not notified, but its field timestamp is still recorded.
         */
        void updateAdditionalXml(boolean isSecondary, Timestamp timestamp) {
            // Report the update to the document, and set the timestamp of the changed field to the given timestamp.
            AnnotatedPluginDocument apd = get();
            if (apd != null) {
                apd.additionalXmlChanged();
            }
            setFieldTimestamp(isSecondary, timestamp);
        }
    }

    /**
     * A timestamped soft reference to a cached XML element, possibly null.
     */
    private static class ElementReference extends TimestampedReference<Element> {
        ElementReference(Element object, Timestamp timestamp) {
            super(object, timestamp);
        }
    }
}
