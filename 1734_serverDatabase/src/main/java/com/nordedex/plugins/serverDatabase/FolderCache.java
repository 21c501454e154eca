/*
 * Keeps a per-folder cache of soft-referenced documents and element timestamps, and runs a daemon
 * thread that polls the store for folders modified since the last seen time and reconciles the
 * live folder tree with them. The thread first waits for the connection and seeds the caches from
 * stored user records. It then loops: checkForChanges, then a sleep of at least POLL_WAIT_MILLIS
 * that lasts longer while any registered task is under ten minutes old. checkForChanges renames,
 * regroups, moves, removes or re-adds folder contexts, and calls syncDocuments and syncMetadata to
 * compare store timestamps with cached ones. The monitoring flag, locked on itself, guards most
 * tree changes so stopMonitoring can halt a pass midway; setService must be called before
 * startMonitoring or stopMonitoring, since both dereference the service.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.Share;
import com.nordedex.plugins.serverDatabase.admin.ShareGroup;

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
 * Caches server documents and folder elements per folder and polls the shared database
 * for remote changes, applying them to the local folder tree.
 */
public final class FolderCache {

    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    private ServerDatabaseService service;
    /**
     * Folder id to cache; filled by addCache, pruned by removeService, and every lookup locks on
     * the map itself.
     */
    private final Map<Integer, ServiceCache> caches = new HashMap<>();
    /**
     * Member sets of each share group as seen by the last collectChangedGroups, kept to detect
     * membership changes between passes.
     */
    private final Map<Integer, Set<Share>> groupUsers = new HashMap<>();
    /**
     * True while polling; its monitor also makes the "still monitoring" check and the tree change
     * that follows atomic against stopMonitoring.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    private final String databaseName;
    private final AccountPermissions settings;
    private final ServerDatabaseStore store;

    public FolderCache(ServerDatabaseStore store, String databaseName, AccountPermissions settings) {
        this.databaseName = databaseName;
        this.settings = settings;
        this.store = store;
    }

    /**
     * Set only by startMonitoring; while null, stopMonitoring and waitForPass have no thread to
     * interrupt.
     */
    Thread pollingThread = null;
    private static final int POLL_WAIT_MILLIS = 10000;
    /**
     * Static, so once set, startMonitoring does nothing on every instance.
     */
    private static boolean testMode = false;
    /**
     * A task registered within this many milliseconds both stretches the wait between passes and
     * makes checkForChanges abandon its pass.
     */
    private static final long ACTIVE_WINDOW_MILLIS = 600000; // 10 minutes

    /**
     * Throws unless TestGeneious reports a running test, so normal runs cannot switch polling off.
     */
    static void enableTestMode() {
        if(TestGeneious.isRunningTest()) {
            testMode = true;
        } else {
            throw new IllegalStateException("Should only be run from tests");
        }
    }

    public void startMonitoring() {
        if(testMode) return;
        synchronized(monitoring) {
            monitoring.set(true);
        }
        pollingThread = new Thread("Monitor shared database(" + databaseName + ") for updates") {
            @Override
            public void run() {
                // Blocks until connected so the first store reads do not fail on a connection that
                // is still opening.
                service.waitForConnection();
                // Runs once, before the first pass, so syncMetadata starts from the stored
                // timestamps rather than treating every record as new.
                applyChangeRecords();
                while(!service.hasShutdownOrStartedShuttingDown() && monitoring.get()) {
                    // An interrupt from waitForPass or stopMonitoring only cuts the sleep short;
                    // the outer loop re-checks the flags and starts the next pass at once if still
                    // monitoring.
                    try {
                        long start = DebugLog.startTiming();
                        checkForChanges();
                        DebugLog.logIfSlow(start, 1000, "checking server DB with " + databaseName);
                        long untilTime = System.currentTimeMillis() + POLL_WAIT_MILLIS;
                        // Sleeps in one-second steps; e.g. with a task registered two minutes
                        // before the pass, the wait lasts about eight more minutes instead of ten
                        // seconds.
                        while(monitoring.get() && (System.currentTimeMillis() < untilTime || hasRecentTasks())) {
                            sleep(1000);
                        }
                    } catch(InterruptedException ignored) {}
                }
            }
        };
        // Daemon, so the polling thread does not keep the JVM alive.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    /**
     * Loads the stored per-folder element timestamps into the folder caches.
     */
    private void applyChangeRecords() {
        // Records for folders without a cache are skipped, and a store failure leaves the caches
        // unseeded without any log.
        try {
            for(ServerUserRecord change : store.getAllUserRecords()) {
                ServiceCache cache = getCache(change.folderId);
                if(cache != null) {
                    // Stores only a timestamp with no element, which is enough for syncMetadata to
                    // treat the key as known.
                    cache.putTimestamp(change.key, change.modified);
                }
            }
        } catch(DatabaseServiceException ignored) {
        }
    }

    /**
     * Returns null for a folder id that has no cache; several callers below do not check for that.
     */
    private ServiceCache getCache(int fnid) {
        ServiceCache cache;
        synchronized(caches) {
            cache = caches.get(fnid);
        }
        return cache;
    }

    public void stopMonitoring(boolean join) {
        // Waits out a pending connection before touching the flag.
        if(service.connection.getStatus() == ConnectionStatus.Connecting){
            service.waitForConnection();
        }
        boolean stillMonitoring;
        synchronized(monitoring) {
            // getAndSet means only the first of several concurrent callers interrupts and joins
            // the thread.
            stillMonitoring = monitoring.getAndSet(false);
        }
        if(pollingThread != null && stillMonitoring) {
            // With the map emptied, hasRecentTasks stops holding the thread back, and later
            // unregisterTask calls find no entry while monitoring is false, so their assertion
            // holds.
            activeThreads.clear();
            pollingThread.interrupt();
            if(join) {
                try {
                    pollingThread.join();
                } catch(InterruptedException e) {
                    DebugLog.warning("InterruptedException while waiting for DatabaseModificationMonitor.pollingThread to finish: "+e.getMessage());
                }
            }
        }
        // Reset so a later start re-reads every folder modified since time zero.
        lastTimestamp = 0;
    }

    /**
     * One per thread; refCount tracks nested registrations while createdAt keeps the time of the
     * first one.
     */
    private class TaskCounter {
        long createdAt = System.currentTimeMillis();
        int refCount = 1;
    }

    private final Map<Thread, TaskCounter> activeThreads = new HashMap<Thread, TaskCounter>();

    /**
     * Re-entrant per thread: a second registration on the same thread only raises refCount and
     * does not renew createdAt.
     */
    public void registerTask() {
        synchronized(activeThreads) {
            TaskCounter existingCount = activeThreads.get(Thread.currentThread());
            if(existingCount != null) {
                existingCount.refCount++;
            } else {
                activeThreads.put(Thread.currentThread(), new TaskCounter());
            }
        }
    }

    /**
     * A missing entry is expected only after stopMonitoring cleared the map; with assertions
     * enabled it fails if monitoring is still on.
     */
    public void unregisterTask() {
        synchronized(activeThreads) {
            TaskCounter existingCount = activeThreads.get(Thread.currentThread());
            if(existingCount == null) {
                assert !monitoring.get() : "Thread attempted to notify about task finishing but didn't have a " +
                        "task registered";

                return;
            }
            existingCount.refCount--;
            // The entry goes only when every nested registration on this thread has been undone.
            if(existingCount.refCount == 0) {
                activeThreads.remove(Thread.currentThread());
            }
        }
    }

    /**
     * Copies the counters under the lock and tests them outside it; e.g. a task created at t=0
     * counts as recent until t=600000 ms, even if it stays registered longer.
     */
    private boolean hasRecentTasks() {
        boolean isRunningRecentTasks = false;
        Collection<TaskCounter> activeThreads;
        synchronized(this.activeThreads) {
            activeThreads = new ArrayList<TaskCounter>(this.activeThreads.values());
        }

        for(TaskCounter counter : activeThreads) {
            if(System.currentTimeMillis() < counter.createdAt + ACTIVE_WINDOW_MILLIS) {
                isRunningRecentTasks = true;
            }
        }
        return isRunningRecentTasks;
    }

    synchronized int getPassCount() {
        return passCount.get();
    }

    private AtomicInteger passCount = new AtomicInteger(0);
    /**
     * Newest folder modification time seen so far, used as the lower bound of the store query;
     * stopMonitoring resets it to zero.
     */
    long lastTimestamp = 0;

    private static final int MAX_WAIT_SECONDS = 30;

    /**
     * Returns the seconds waited, which reaches 30 when no pass finished in time; passes that
     * return early for recent tasks or a stop never raise the count, so they end in that timeout.
     */
    public int waitForPass() {
        int lastCount = getPassCount();
        int waited = 0;

        synchronized(monitoring) {
            // Interrupting cuts the poll sleep short so a pass starts without waiting out
            // POLL_WAIT_MILLIS.
            if(pollingThread != null && monitoring.get()) {
                pollingThread.interrupt();
            }
        }

        while(waited < MAX_WAIT_SECONDS && getPassCount() <= lastCount) {
            ThreadUtilities.sleep(1000);
            waited++;
        }
        return waited;
    }

    /**
     * Raises lastTimestamp to the newest lastModified of any cache so the next query skips changes
     * the caches already hold.
     */
    void updateLastTimestamp() {
        synchronized(caches) {
            for (ServiceCache cache : caches.values()) {
                lastTimestamp = Math.max(lastTimestamp, cache.lastModified.getTime());
            }
        }
    }

    /**
     * Runs the task on the caller's thread; it does not register the task, so polling is not held
     * back by it.
     */
    public <T> T runTask(DatabaseTask<T> task) {
        return task.execute();
    }

    /**
     * Synchronized on this, so passes never overlap.
     */
    private synchronized void checkForChanges() {
        try {
            // Permissions are refreshed first because the group, access and sharing checks below
            // read them.
            settings.refresh();

            store.attachService(service);

            List<FolderDetails> changes = store.getFoldersModifiedSince(settings.getCurrentUser(), lastTimestamp);

            // Abandoning here, before lastTimestamp advances, makes the next pass fetch the same
            // changes again.
            if(hasRecentTasks()) return;

            for(FolderDetails fn : changes) {
                lastTimestamp = Math.max(lastTimestamp, fn.modified.getTime());
                // Under test each changed folder adds one millisecond; e.g. two folders modified
                // at T leave lastTimestamp at T+2.
                if(TestGeneious.isRunningTest()) {
                    lastTimestamp++;
                }
            }

            // Folder id to the parent id it should be re-added under once the main loop has
            // finished.
            Map<Integer, Integer> removedFoldersToRepair = new HashMap<Integer, Integer>();
            // Collected once per pass so every folder in this pass is compared against the same
            // membership snapshot.
            List<Integer> changedGroups = collectChangedGroups();
            for(FolderDetails fn : changes) {
                ServiceCache cache = getCache(fn.id);
                // No cache means the folder has no live context: a deleted one is reported to the
                // service, a live one is queued to be added under its parent.
                if(cache == null) {
                    if(fn.deleted) {
                        synchronized(monitoring) {
                            if (!monitoring.get()) {
                                return;
                            }
                            service.onFolderDeleted(fn.id, fn.name, fn.modified);
                        }
                    } else {
                        removedFoldersToRepair.put(fn.id, fn.parentId);
                    }

                } else {
                    DatabaseContext context = service.getFolderContext(fn.id);

                    // A folder whose context has already left the tree is skipped.
                    if(context == null) continue;
                    // Equal modification times mean the folder was already applied, for example
                    // after setLastTimestamp recorded a local change.
                    if(!fn.modified.equals(cache.lastModified)) {
                        boolean moved = false;
                        GeneiousService parent = context.getParentService();
                        if(parent instanceof DatabaseContext && fn.parentId != ((DatabaseContext)parent).getFolderId()) {
                            // The folder now has a different parent
                            DatabaseContext newParent = service.getFolderContext(fn.parentId);
                            // A move only happens when both contexts are ServerDatabaseService;
                            // otherwise the folder is updated in place below.
                            if(context instanceof ServerDatabaseService && newParent instanceof ServerDatabaseService) {
                                synchronized(monitoring) {
                                    if (!monitoring.get()) {
                                        return;
                                    }
                                    ((ServerDatabaseService)context).moveFolderTo((ServerDatabaseService)newParent);
                                    moved = true;
                                }
                            }
                        }
                        // After a move the in-place updates are skipped and lastModified stays
                        // stale, so the folder is compared again when the store next reports it.
                        if(!moved) {
                            if(!fn.name.equals(context.getFolderName())) {
                                updateFolderName(fn.id, fn.name);
                            }

                            // The group is set again when the folder's group is unchanged but that
                            // group's members changed.
                            if((fn.groupId != context.getGroupId() || changedGroups.contains(fn.groupId)) && fn.id != 1) {
                                // the root folder (id 1) keeps its group
                                context.setGroupId(fn.groupId);
                            }

                            URN existingParentURN = context.getParentUrn();
                            // Null-safe comparison: the parent URN is replaced when either side is
                            // null and the other is not, or when both differ.
                            if((existingParentURN != null && !existingParentURN.equals(fn.parentUrn)) || (existingParentURN == null && fn.parentUrn != null)) {
                                context.setParentUrn(fn.parentUrn);
                            }

                            // Documents are synced before metadata, and lastModified is recorded
                            // only after both succeed; an exception skips it and ends the pass.
                            syncDocuments(fn.id);
                            syncMetadata(fn.id);

                            cache.lastModified = fn.modified;
                        }
                    }

                    if(!fn.deleted) {
                        // A placeholder that has become accessible, or a full folder that has lost
                        // access, is removed here and rebuilt from the store after the loop.
                        if(isAccessMismatch(context, fn.groupId)) {
                            GeneiousService parent = context.getParentService();
                            if(parent instanceof ServerDatabaseService) {
                                ServerDatabaseService serverParent = (ServerDatabaseService)parent;
                                // drop the folder whose access changed; it is added back below
                                serverParent.removeChildFolder(context, true);
                                // Queued under its current parent; once removed it has no context,
                                // so the repair step below adds it back.
                                removedFoldersToRepair.put(fn.id, serverParent.getFolderId());
                            }
                        }
                    }

                    boolean nowShared = settings.isShared(fn.groupId);

                    // The icon depends on sharing, so it is refreshed only when the flag flips.
                    if(nowShared != cache.shared) {
                        cache.shared = nowShared;
                        if(context instanceof ServerDatabaseService) {
                            ((ServerDatabaseService)context).refreshIcons();
                        }
                    }
                    // Membership changes can also change the icon even when the folder's own group
                    // did not change.
                    if(changedGroups.contains(fn.groupId) && context instanceof ServerDatabaseService) {
                        ((ServerDatabaseService) context).refreshIcons();
                    }
                }
            }

            // Stops before re-adding folders once monitoring has been switched off.
            if(!monitoring.get()) {
                return;
            }

            for(Map.Entry<Integer, Integer> foldersToRepair : removedFoldersToRepair.entrySet()) {
                int removedFolderID = foldersToRepair.getKey();
                int newParentId = foldersToRepair.getValue();

                // Only the topmost queued folders are added, each with its whole FolderNode, and a
                // folder that has already regained a context is left alone.
                if(!removedFoldersToRepair.containsKey(newParentId) && service.getFolderContext(removedFolderID) == null) {
                    FolderNode foldersNodeToAdd = store.getFolderNode(removedFolderID);

                    DatabaseContext newParentContext = service.getFolderContext(newParentId);

                    // A parent that is missing or not a ServerDatabaseService gets nothing added.
                    if(newParentContext instanceof ServerDatabaseService) {
                        synchronized(monitoring) {
                            if (!monitoring.get()) {
                                return;
                            }
                            ((ServerDatabaseService)newParentContext).addSubtreeInformation(foldersNodeToAdd);
                        }
                    }
                }
            }
        } catch(DatabaseServiceException e) {
            // Errors during shutdown or after a stop are expected and stay silent.
            if(!service.hasShutdownOrStartedShuttingDown() && monitoring.get()) {
                logger.log(Level.WARNING, "Shared Database DMM failed to apply detected remote changes: " + e.getMessage(), e);
                DebugLog.error(e.getMessage());
                DebugLog.error(ErrorUtilities.getStackTraceString(e));
            }
        }

        // Counts the pass even after a store error, but not after any early return above.
        passCount.incrementAndGet();
    }

    /**
     * Returns the ids of groups whose member sets differ from the last snapshot, are new, or have
     * vanished; e.g. snapshot {5:{a,b}, 7:{c}} and current {5:{a,b,d}} yields 5 and 7.
     */
    private List<Integer> collectChangedGroups() {
        List<Integer> groupsChanged = new ArrayList<Integer>();
        Map<ShareGroup, Map<Share, Boolean>> shareGroups;
        try {
            List<ShareGroup> userShareGroups = store.getAdminStore().getShareGroups(settings.getCurrentUser());
            // Candidate groups are those with permissions plus the user's share groups, minus
            // built-in ones.
            Set<Integer> goodIDs = new HashSet<Integer>(settings.getGroupPermissions().keySet());
            goodIDs.addAll(userShareGroups.stream().map(group -> group.id).collect(Collectors.toSet()));
            goodIDs.removeIf(ShareGroup::isBuiltIn);
            shareGroups = store.getAdminStore().getGroupMembers(new ArrayList<Integer>(goodIDs));
        } catch(DatabaseServiceException e) {
            // On a store failure nothing is reported as changed and the old snapshot is kept for
            // the next comparison.
            return groupsChanged;
        }
        synchronized(groupUsers) {
            Map<Integer, Set<Share>> newGroupUsers = new HashMap<Integer, Set<Share>>();

            for(ShareGroup shareGroup : shareGroups.keySet()) {
                Set<Share> users = shareGroups.get(shareGroup).keySet();
                newGroupUsers.put(shareGroup.id, users);
                // Removing matched groups from the old snapshot leaves only the groups that
                // vanished, which are added below.
                Set<Share> oldUsers = groupUsers.remove(shareGroup.id);
                if (oldUsers == null || !oldUsers.equals(users)) {
                    groupsChanged.add(shareGroup.id);
                }
            }

            if(!groupUsers.isEmpty()) {
                groupsChanged.addAll(groupUsers.keySet());
            }
            groupUsers.clear();
            groupUsers.putAll(newGroupUsers);
        }

        return groupsChanged;
    }

    /**
     * Fills the snapshot on first use and returns the live map, not a copy; filling it here also
     * means the next pass will not report those groups as changed.
     */
    public Map<Integer, Set<Share>> getGroupUsers() {
        synchronized (groupUsers) {
            if(groupUsers.isEmpty()){
                collectChangedGroups();
            }
            return groupUsers;
        }
    }

    /**
     * && binds tighter than ||: true for a no-access placeholder the user can now reach, or for a
     * full folder the user can no longer reach.
     */
    private boolean isAccessMismatch(DatabaseContext context, int shareGroup) throws DatabaseServiceException {
        return context instanceof NoAccessServerDatabaseService && settings.canAccess(shareGroup) ||
                context instanceof ServerDatabaseService && !settings.canAccess(shareGroup);
    }

    private void updateFolderName(int fnId, String newName) {
        // The root folder, id 1, is never renamed.
        if (fnId != 1) {
            DatabaseContext context = service.getFolderContext(fnId);
            if (context != null) {
                context.setFolderName(newName);
            }
        }
    }

    /**
     * Depth-first, dropping the caches of every descendant context before its own; the folder tree
     * itself is not changed.
     */
    void removeService(DatabaseContext context) {
        for(GeneiousService child : context.getChildren()) {
            if(child instanceof DatabaseContext) {
                removeService((DatabaseContext)child);
            }
        }

        int id = context.getFolderId();
        synchronized(caches) {
            caches.remove(id);
        }
    }

    /**
     * Removes child folders gone from the store, then compares each document record's timestamps
     * with the cache, fetching changed or new documents and removing deleted ones.
     */
    private void syncDocuments(int fnid) throws DatabaseServiceException {
        DatabaseContext context = service.getFolderContext(fnid);

        // Placeholders and other context types hold no documents to sync.
        if(!(context instanceof ServerDatabaseService)) return;

        ServerDatabaseService sdc = (ServerDatabaseService)context;

        ServiceCache cache = getCache(fnid);

        FolderNode node = store.getFolderNode(fnid);
        Set<Integer> existingChildren = new HashSet<Integer>();
        // Child folder ids as the store sees them; any live child context not among them is
        // removed.
        for(FolderNode child : node.getChildren()) {
            existingChildren.add(child.getFolder().id);
        }
        for(GeneiousService serviceChild : sdc.getChildServices()) {
            if(serviceChild instanceof DatabaseContext && !existingChildren.contains(((DatabaseContext)serviceChild).getFolderId())) {
                synchronized (monitoring) {
                    if(monitoring.get()) {
                        sdc.removeChildFolder((DatabaseContext)serviceChild, false);
                    } else {
                        return;
                    }
                }
            }
        }

        // Entries whose document was reclaimed become null placeholders, so the URN still counts
        // as known but has no document to update.
        cache.removeStaleEntries();
        boolean anyNewUrns = false;
        Set<URN> changedUrns = new HashSet<URN>();
        for(AdditionalXmlRecord record : store.getAdditionalXmlRecords(fnid, settings.getCurrentUser())) {
            URN urn;
            try {
                urn = new URN(record.urn);
            } catch(MalformedURNException e) {
                // A malformed URN in the store is treated as fatal for the pass.
                throw new IllegalStateException(e);
            }

            // Read before markUrn below, so it tells whether the URN was known before this sync.
            boolean isKnownUrn = cache.containsUrn(urn);

            DocumentEntry documentEntry = cache.getEntry(urn);
            // The entry is null for unknown URNs and for placeholders, so those skip the timestamp
            // comparison.
            if(documentEntry != null) {
                Timestamp tmpTime = record.modified;
                if(!documentEntry.getTimestamp().equals(tmpTime)) {
                    // A changed document timestamp means the whole document is fetched again and
                    // pushed into the loaded copy.
                    List<RetrievedDocument> toUpdate = store.retrieveDocuments(Collections.singletonList(urn), settings.getCurrentUser(), ProgressListener.EMPTY);
                    if(toUpdate.size() != 0) {
                        documentEntry.updateDocument(tmpTime, toUpdate.get(0).documentXml);
                    }
                } else {
                    // Only the additional XML or the metadata may have changed
                    if (record.additionalXmlModified != null && !record.additionalXmlModified.equals(documentEntry.additionalXmlTimestamp)) {
                        documentEntry.updateAdditionalXml(false, record.additionalXmlModified);
                    }

                    if(record.metadataModified != null && !record.metadataModified.equals(documentEntry.metadataTimestamp)) {
                        documentEntry.updateAdditionalXml(true, record.metadataModified);
                    }
                }
            }

            if(!isKnownUrn) {
                anyNewUrns = true;
                // Marked before retrieval so a later pass sees the URN as known even if retrieval
                // loads nothing.
                cache.markUrn(urn);

                synchronized (monitoring) {
                    if (monitoring.get()) {
                        sdc.retrieveSingleDocument(urn, cache.applied);
                    } else {
                        return;
                    }
                }

            }

            // Every URN still in the store is recorded, whether new, changed or unchanged, so the
            // sweep below treats only missing ones as deleted.
            changedUrns.add(urn);
        }

        List<AnnotatedPluginDocument> toRemove = new ArrayList<AnnotatedPluginDocument>();

        int numToRefreshBrowse = 0;
        // getUrns returns the live key set, so it is iterated while holding the cache lock.
        synchronized (cache) {
            for(URN urn : cache.getUrns()) {
                if(!changedUrns.contains(urn)) {
                    AnnotatedPluginDocument deleted = cache.getDocument(urn);
                    if(deleted != null) {
                        toRemove.add(deleted);
                    } else {
                        // A deleted URN with no loaded document cannot be removed directly, so it
                        // only forces a browse refresh.
                        numToRefreshBrowse++;
                    }
                }
            }
        }

        synchronized (monitoring) {
            if (!monitoring.get()) {
                return;
            } else {
                for (AnnotatedPluginDocument deleted : toRemove) {
                    sdc.onDocumentRemoved(deleted, false);
                }
            }
        }

        // refresh browse if new URNs turned up on the first check of this folder, or if a
        // missing URN has no loaded document that could be removed directly
        boolean shouldRefreshBrowse = (anyNewUrns && !cache.applied) || numToRefreshBrowse > 0;
        // E.g. new URNs on a folder's first sync refresh the browse view, while new URNs on later
        // syncs do not unless some deleted URN has no loaded document.
        if(shouldRefreshBrowse) {
            sdc.notifyBrowsableContentsChanged();
        }
        // Only a sync that reaches here marks the folder as checked; an early return leaves
        // applied false.
        cache.applied = true;
    }

    /**
     * Compares the store's user records for the folder with the cached element timestamps and
     * notifies the service once if any key was added, changed or removed.
     */
    private void syncMetadata(int fnid) throws DatabaseServiceException {
        DatabaseContext context = service.getFolderContext(fnid);
        if(context instanceof ServerDatabaseService) {
            ServiceCache cache = getCache(fnid);
            // A copy that leaves out NULL_VALUE entries, so those keys are neither compared nor
            // removed here.
            Map<String, Timestamp> existing = cache.getTimestamps();

            List<ServerUserRecord> records = store.getUserRecords(fnid);

            // Now let's figure out what is different about these records
            Set<String> existingGroups = new HashSet<String>(existing.keySet());
            boolean anythingChanged = false;
            for(ServerUserRecord record : records) {
                String key = record.key;
                Timestamp newTimestamp = record.modified;
                Timestamp oldTimestamp = existing.get(key);

                if(oldTimestamp == null || !newTimestamp.equals(oldTimestamp)) {
                    anythingChanged = true;
                    // The new timestamp replaces the entry with one holding no element, so the
                    // next getElement returns null.
                    cache.putTimestamp(key, newTimestamp);
                }

                existingGroups.remove(key);
            }

            // Whatever is left in this set has no record in the store any more.
            cache.removeElements(existingGroups);
            if(anythingChanged || !existingGroups.isEmpty()) {
                ((ServerDatabaseService)context).notifyHiddenElementsChanged();
            }
        }

    }

    /**
     * Keeps the entry in step with the store so the next syncDocuments finds equal timestamps and
     * does not refetch; it does nothing for an unknown folder or a placeholder URN, and a null
     * timestamp throws.
     */
    void updateDocumentTimestamp(int folderNumber, URN urn, Timestamp timestamp) {
        ServiceCache cache = getCache(folderNumber);
        if(cache != null) {
            synchronized (cache) {
                DocumentEntry entry = cache.getEntry(urn);
                if(entry != null) {
                    entry.setTimestamp(timestamp);
                }
            }
        }
    }

    /**
     * Same as above for the additional XML or metadata timestamp, chosen by isMetadata; here a
     * null timestamp is accepted.
     */
    void updateAttributeTimestamp(int folderId, URN urn, boolean isMetadata, Timestamp timestamp) {
        ServiceCache cache = getCache(folderId);
        if(cache != null) {
            synchronized (cache) {
                DocumentEntry entry = cache.getEntry(urn);
                if(entry != null) {
                    entry.setTimestamp(isMetadata, timestamp);
                }
            }
        }
    }

    /**
     * Once lastModified equals the store's time, checkForChanges skips the folder.
     */
    public void setLastTimestamp(int fnid, Timestamp timestamp) {
        ServiceCache cache = getCache(fnid);
        if(cache != null) {
            synchronized (cache) {
                cache.lastModified = timestamp;
            }
        }
    }

    /**
     * Replaces any cache for the folder with an empty, unchecked one, keeping only documents still
     * loaded and pointing each at this context; timestamps, elements and placeholders are dropped.
     */
    public void addCache(DatabaseContext context, Timestamp timestamp, String folderName, boolean watched, boolean shared) {
        int fnid = context.getFolderId();
        synchronized(caches) {
            Collection<DocumentEntry> documents = null;
            if(caches != null && caches.get(fnid) != null) {
                documents = caches.get(fnid).documents.values();
            }
            caches.put(fnid, new ServiceCache(folderName, timestamp, watched, shared));
            if(documents != null) {
                for(DocumentEntry document : documents) {
                    // Entries can be null placeholders from markUrn or removeStaleEntries.
                    AnnotatedPluginDocument doc = document == null ? null : document.getReferent();
                    if(doc != null) {
                        putDocument(fnid, doc, document.getTimestamp());
                        if(context instanceof ServerDatabaseService) {
                            ServerDatabaseService serverService = (ServerDatabaseService)context;
                            // For a context in group 2, documents are attached to the connection's
                            // root service instead of the folder.
                            if(serverService.getGroupId() == 2) {
                                serverService = serverService.connection.getRootService();
                            }
                            doc.setDatabase(serverService);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a cache for fnid; an unknown id throws NullPointerException.
     */
    public void putDocument(int fnid, AnnotatedPluginDocument document, Timestamp timestamp) {
        ServiceCache cache = getCache(fnid);
        cache.putDocument(document, timestamp);
    }

    /**
     * Null when the folder has no cache, the URN is unknown or a placeholder, or the document was
     * reclaimed.
     */
    public AnnotatedPluginDocument getDocument(int fnid, URN urn) {
        ServiceCache cache = getCache(fnid);
        if(cache == null) return null;
        synchronized (cache) {
            return cache.getDocument(urn);
        }
    }

    /**
     * Removes the entry while reading it: the first cache holding the URN loses that entry, so a
     * second call returns null unless another cache also holds it; a placeholder is removed too
     * and the search moves on.
     */
    public Timestamp getTimestamp(URN urn) {
        synchronized (caches) {
            for(ServiceCache cache : caches.values()) {
                Timestamp ts = cache.removeTimestamp(urn);
                if(ts != null) {
                    return ts;
                }
            }
            return null;
        }
    }

    /**
     * Sentinel element; entries holding it are left out of getTimestamps, so syncMetadata neither
     * compares nor removes them.
     */
    public static final Element NULL_VALUE = new Element("null_value");

    /**
     * May return NULL_VALUE, or null for a missing cache or key, a timestamp-only entry, or an
     * element that was reclaimed.
     */
    public Element getElement(int fnid, String key) {
        ServiceCache cache = getCache(fnid);
        if(cache == null) {
            return null;
        }
        synchronized (cache) {
            return cache.getElement(key);
        }
    }

    /**
     * Requires a cache for fnid, and CachedEntry rejects a null timestamp.
     */
    public void putElement(int fnid, String key, Element ele, Timestamp timeStamp) {
        ServiceCache fc = getCache(fnid);
        fc.putElement(key, ele, timeStamp);
    }

    void removeElement(int fnid, String key) {
        ServiceCache cache = getCache(fnid);
        if(cache != null) {
            cache.removeElement(key);
        }
    }

    public void setService(ServerDatabaseService service) {
        this.service = service;
    }

    private static class ServiceCache {
        String name;
        Timestamp lastModified;
        final boolean watched;
        boolean shared;
        boolean applied; // Whether we have checked the documents yet

        /**
         * A null value marks a URN known to be in the folder with no document held, set by markUrn
         * or removeStaleEntries.
         */
        private final Map<URN, DocumentEntry> documents;
        private final Map<String, ElementEntry> elements;

        public ServiceCache(String name, Timestamp lastModified, boolean watched, boolean shared) {
            this.name = name;
            this.lastModified = lastModified;
            this.watched = watched;
            this.shared = shared;
            documents = new HashMap<URN, DocumentEntry>();
            elements = new HashMap<String, ElementEntry>();
            applied = false;
        }

        /**
         * Keys are kept with null values so containsUrn still reports these URNs and syncDocuments
         * does not fetch them as new.
         */
        synchronized void removeStaleEntries() {
            List<URN> toRemove = new ArrayList<URN>();
            for(Map.Entry<URN, DocumentEntry> entry : documents.entrySet()) {
                DocumentEntry document = entry.getValue();
                if(document != null && document.getReferent() == null) {
                    toRemove.add(entry.getKey());
                }
            }
            for(URN urn : toRemove) {
                documents.put(urn, null);
            }
        }

        /**
         * The live key set, not a copy; callers must hold this cache's lock while iterating it.
         */
        synchronized Set<URN> getUrns() {
            return documents.keySet();
        }
        synchronized DocumentEntry getEntry(URN urn) {
            return documents.get(urn);
        }
        synchronized AnnotatedPluginDocument getDocument(URN urn) {
            DocumentEntry ce = getEntry(urn);
            return ce == null ? null : ce.getReferent();
        }
        /**
         * Replaces any earlier entry for the URN, placeholders included.
         */
        synchronized void putDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            this.documents.put(document.getURN(), new DocumentEntry(document, timestamp));
        }

        /**
         * Also returns null when the URN holds only a placeholder, though the placeholder is still
         * removed.
         */
        synchronized Timestamp removeTimestamp(URN urn) {
            DocumentEntry ce = documents.remove(urn);
            return ce != null ? ce.getTimestamp() : null;
        }

        synchronized boolean containsUrn(URN urn) {
            return documents.containsKey(urn);
        }
        /**
         * Only adds a placeholder when absent, so a loaded entry is never overwritten.
         */
        synchronized void markUrn(URN urn) {
            if(!documents.containsKey(urn)) {
                documents.put(urn, null);
            }
        }



        synchronized void putElement(String key, Element ele, Timestamp timestamp) {
            this.elements.put(key, new ElementEntry(ele, timestamp));
        }
        synchronized Element getElement(String key) {
            ElementEntry ce = elements.get(key);
            return ce == null ? null : ce.getReferent();
        }
        synchronized void removeElement(String key) {
            elements.remove(key);
        }

        /**
         * A copy, safe to read outside the lock; timestamp-only and reclaimed entries stay in it
         * because equals(null) is false.
         */
        synchronized Map<String, Timestamp> getTimestamps() {
            Map<String, Timestamp> timestamps = new HashMap<String, Timestamp>();
            for(Map.Entry<String, ElementEntry> entry : elements.entrySet()) {
                ElementEntry ce = entry.getValue();

                // Skip entries cached as NULL_VALUE
                if(NULL_VALUE.equals(ce.getReferent())) {
                    continue;
                }
                timestamps.put(entry.getKey(), ce.getTimestamp());
            }

            return timestamps;
        }
        /**
         * Stores a timestamp with no element, so getElement returns null for the key.
         */
        synchronized void putTimestamp(String key, Timestamp timestamp) {
            putElement(key, null, timestamp);
        }

        synchronized void removeElements(Collection<String> keys) {
            for(String key : keys) {
                elements.remove(key);
            }
        }
    }

    /**
     * Soft references let the GC reclaim the cached object under memory pressure while the
     * timestamp stays, so staleness checks still work; a null timestamp is rejected both on
     * creation and on update.
     */
    private abstract static class CachedEntry<T> {
        final SoftReference<T> reference;
        Timestamp timestamp;

        CachedEntry(T referent, Timestamp timestamp) {
            if(timestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }
            reference = new SoftReference<T>(referent);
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

        T getReferent() {
            return reference.get();
        }
    }

    private static class DocumentEntry extends CachedEntry<AnnotatedPluginDocument> {
        public DocumentEntry(AnnotatedPluginDocument document, Timestamp timestamp) {
            super(document, timestamp);
        }

        /**
         * A reclaimed document receives no XML, but its timestamp still advances so the change is
         * not fetched again.
         */
        void updateDocument(Timestamp timestamp, Element ele) {
            if(timestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }

            AnnotatedPluginDocument doc = getReferent();
            if(doc != null) {
                doc.documentChanged(ele);
            }
            setTimestamp(timestamp);
        }
        /**
         * Both stay null until set, so the first value seen in a store record always counts as a
         * change.
         */
        Timestamp additionalXmlTimestamp = null;
        Timestamp metadataTimestamp = null;

        void setTimestamp(boolean metadata, Timestamp timestamp) {
            if(metadata) {
                this.metadataTimestamp = timestamp;
            } else {
                this.additionalXmlTimestamp = timestamp;
            }
        }

        /**
         * Notifies a loaded document, then records the timestamp even if the document was
         * reclaimed.
         */
        void updateAdditionalXml(boolean isMetadata, Timestamp timestamp) {
            AnnotatedPluginDocument doc = getReferent();
            if (doc != null) {
                doc.additionalXmlChanged();
            }
            setTimestamp(isMetadata, timestamp);
        }
    }

    private static class ElementEntry extends CachedEntry<Element> {
        ElementEntry(Element element, Timestamp timestamp) {
            super(element, timestamp);
        }
    }
}
