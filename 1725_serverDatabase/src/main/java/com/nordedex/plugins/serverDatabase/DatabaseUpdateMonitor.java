/*
 * Keeps per-folder caches of documents, child folders and attribute timestamps in step with a
 * shared server database by polling it from one daemon thread. startMonitoring seeds attribute
 * timestamps and then calls synchronize in a loop. synchronize lists folder rows modified since
 * lastModified. It creates, moves, renames, regroups or detaches folder services, and runs
 * syncDocuments and syncAttributes for folders whose timestamp changed. Every change to services
 * is made while holding the running lock after re-checking the flag, so stopMonitoring can halt
 * work part-way. Per-thread task records from beginTask/endTask delay polling while work is
 * recent. setDatabase must be called before startMonitoring or stopMonitoring, because both use
 * database.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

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
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugUtilities;

/**
 * A single thread that monitors changes in the shared database
 */
public final class DatabaseUpdateMonitor {
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Assigned only by setDatabase. The polling thread, stopMonitoring and every sync step
     * dereference it.
     */
    private ServerDatabaseService database;
    /**
     * Maps a folder id to that folder's cache. getCache, addCache, removeServiceCaches and
     * takeTimestamp lock this map itself while reading or writing it.
     */
    private final Map<Integer, DocumentCache> caches = new HashMap<Integer, DocumentCache>();
    /**
     * Serves as both the on/off flag and a lock object. Each change to services in synchronize and
     * syncDocuments takes this lock and re-checks the flag. Once stopMonitoring has set it false
     * under the same lock, no new change can begin.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final String databaseName;
    private final UserPermissions settings;
    private final ServerConnection serverConnection;

    public DatabaseUpdateMonitor(ServerConnection serverConnection, String databaseName, UserPermissions settings) {
        this.databaseName = databaseName;
        this.settings = settings;
        this.serverConnection = serverConnection;
    }

    /**
     * Stays null until startMonitoring runs. stopMonitoring interrupts and joins it only if it
     * exists and running was true.
     */
    Thread pollingThread = null;

    /**
     * Minimum gap between the starts of two synchronize rounds. The wait loop checks it in
     * one-second sleeps, so the real gap can be up to about a second longer.
     */
    private static final int POLL_INTERVAL_MILLIS = 10000;

    /**
     * Static, so once set it disables polling for every monitor in the process. Nothing here
     * resets it.
     */
    private static boolean testMode = false;

    /**
     * Enable "test mode"
     *
     * Test Mode is used in tests to make the monitor not start any polling threads.
     */
    static void enableTestMode() {
        // Only allowed while TestGeneious reports a running test. Otherwise it throws and leaves
        // the mode off.
        if(TestGeneious.isRunningTest()) {
            testMode = true;
        } else {
            throw new IllegalStateException("Should only be run from tests");
        }
    }

    /**
     * Ten minutes (1000 * 60 * 10 ms). A task record older than this no longer counts as recent
     * activity, even if endTask was never called.
     */
    private static final long ACTIVE_TIMEOUT_MILLIS = 1000 * 60 * 10;

    /**
     * Start the real-time monitoring the shared database
     */
    public void startMonitoring() {
        // In test mode no thread is created and running stays false.
        if(testMode) {
            return;
        }
        // Setting the flag under the running lock keeps it from interleaving with a guarded change
        // block of an earlier thread.
        synchronized(running) {
            running.set(true);
        }
        pollingThread = new Thread("Monitor shared database(" + databaseName + ") for updates") {
            @Override
            public void run() {
                // The first server read waits for initialization. Attribute timestamps are loaded
                // once per thread start, before the first synchronize.
                database.waitUntilInitialized();
                loadAttributeTimestamps();

                // The loop ends when the database shuts down or stopMonitoring clears running.
                while(!database.hasShutdownOrStartedShuttingDown() && running.get()) {
                    try {
                        long timeForSync = DebugUtilities.startTimer();
                        synchronize();
                        DebugUtilities.logIfSlow(timeForSync, 1000, "checking server DB with " + databaseName);
                        // The thread keeps sleeping past the 10 s deadline while any task is
                        // recent. For example, a sync ends at t=0 and a task begins at t=5 s and
                        // is never ended; the thread sleeps until about t=605 s.
                        long endTimeMillis = System.currentTimeMillis() + POLL_INTERVAL_MILLIS;
                        while(running.get() && (System.currentTimeMillis() < endTimeMillis || hasRecentActivity())) {
                            // stopMonitoring interrupts this sleep. The exception is caught below,
                            // and the outer loop then sees running false and exits.
                            sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        // Assume that the thread was shutting down
                    }
                }
            }
        };

        // As a daemon, the thread does not keep the JVM alive.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    /**
     * Gives each cached folder the server's current attribute timestamps, so the first
     * syncAttributes reports only later changes. Elements whose folder has no cache are skipped. A
     * DatabaseServiceException ends the load quietly, and caches already filled keep their values.
     */
    private void loadAttributeTimestamps() {
        try {
            for (SpecialElement element : this.serverConnection.listAll()) {
                DatabaseUpdateMonitor.DocumentCache c = getCache(element.folderId);
                if (c != null) {
                    c.setAttributeTimestamp(element.name, element.modified);
                }
            }
        } catch (DatabaseServiceException e) {
            return;
        }
    }

    /**
     * Returns null when no cache is registered for the folder id. Most callers check for that.
     */
    private DocumentCache getCache(int folderId) {
        DocumentCache cache;
        synchronized(caches) {
            cache = caches.get(folderId);
        }
        return cache;
    }

    /**
     * If the connection is still being made, this waits for initialization first. getAndSet makes
     * sure only the caller that saw running true interrupts and joins the thread.
     */
    public void stopMonitoring() {
        if(database.sharedDatabaseContext.getConnectionStatus() == ConnectionStatus.Connecting) {
            database.waitUntilInitialized();
        }

        boolean wasRunning;
        synchronized(running) {
            wasRunning = running.getAndSet(false);
        }
        if(pollingThread != null && wasRunning) {
            // Task records are dropped, so a later endTask on any thread finds no record and
            // returns. Its assertion is skipped because running is now false.
            threadTasks.clear();
            pollingThread.interrupt();
            try {
                pollingThread.join();
            } catch (InterruptedException e) {
                DebugUtilities.logWarning(
                "InterruptedException while waiting for DatabaseModificationMonitor.pollingThread to finish: " + e.getMessage());
            }
        }
        // With the watermark back at 0, the next synchronize after a restart asks the server for
        // every folder row.
        lastModified = 0;
    }

    /**
     * Maps a thread to its nesting count and the time its outermost task began. It is guarded by
     * its own lock.
     */
    private final Map<Thread, TaskRecord> threadTasks = new HashMap<Thread, TaskRecord>();

    /**
     * The first call on a thread creates a record with count 1 and the current time. Nested calls
     * only add one, so the start time stays that of the outermost task. Each call must be paired
     * with endTask on the same thread.
     */
    public void beginTask() {
        synchronized(threadTasks) {
            TaskRecord current = threadTasks.get(Thread.currentThread());
            if(current != null) {
                current.count++;
            } else {
                threadTasks.put(Thread.currentThread(), new TaskRecord());
            }
        }
    }

    /**
     * Removes the record when the count returns to 0. If the thread has no record, the method
     * returns; the assertion only fails while running is true.
     */
    public void endTask() {
        synchronized(threadTasks) {
            TaskRecord current = threadTasks.get(Thread.currentThread());
            if(current == null) {
                assert !running.get() : "Thread attempted to notify about task finishing but didn't have a task registered";
                return;
            }
            current.count--;
            if(current.count == 0) {
                threadTasks.remove(Thread.currentThread());
            }
        }
    }

    /**
     * True if any record began less than ACTIVE_TIMEOUT_MILLIS ago. For example, with a start time
     * of 1000 ms the result is true at 600999 ms and false at 601000 ms.
     */
    private boolean hasRecentActivity() {
        boolean hasRecent = false;
        Collection<TaskRecord> tasks;
        synchronized (threadTasks) {
            // Make a copy to avoid ConcurrentModificationExceptions
            tasks = new ArrayList<TaskRecord>(threadTasks.values());
        }
        for (TaskRecord task : tasks) {
            if(System.currentTimeMillis() < (task.startTime + ACTIVE_TIMEOUT_MILLIS)) {
                hasRecent = true;
            }
        }
        return hasRecent;
    }


    private class TaskRecord {
        long startTime = System.currentTimeMillis();
        int count = 1;
    }

    /**
     * Counts synchronize rounds that reached the end or ended in a DatabaseServiceException.
     * Rounds that return early are not counted.
     */
    synchronized int getCompletedSyncCount() {
        return completedSyncs.get();
    }
    private AtomicInteger completedSyncs = new AtomicInteger(0);
    /**
     * High watermark, in milliseconds, of folder row modification times. It is passed to
     * listByTime so each round fetches only rows from that point on.
     */
    long lastModified = 0;
    /**
     * Raises the watermark to the newest cache timestamp and never lowers it. With no caches it is
     * left unchanged.
     */
    synchronized void updateLastModified() {
        for(DocumentCache cache : caches.values()) {
            lastModified = Math.max(lastModified, cache.timestamp.getTime());
        }
    }

    /**
     * Shares the instance lock with updateLastModified and getCompletedSyncCount, so those wait
     * while a round runs.
     */
    private synchronized void synchronize() {
        try {
            // Permissions are refreshed first, so the canEdit and canView checks below use current
            // values.
            settings.refresh();
            List<IndexedDocumentRow> folderRows = serverConnection.listByTime(settings.getUserId(), lastModified);
            // If any task is recent, the round is abandoned before the watermark moves. The same
            // rows are then listed again next time.
            if(hasRecentActivity()) {
                return;
            }
            // The watermark moves to the newest listed row before any row is processed. It stays
            // advanced even if a later step throws or returns early.
            for (IndexedDocumentRow row : folderRows) {
                lastModified = Math.max(lastModified, row.modified.getTime());
            }
            // Holds folder id → parent folder id for folders that need a service. They are added
            // in the second pass, once every row has been seen.
            Map<Integer, Integer> uncachedChildren = new HashMap<Integer, Integer>();

            for (IndexedDocumentRow row : folderRows) {
                DocumentCache cache = getCache(row.id);
                if (cache == null) {
                    // A hidden folder with no cache gets a cached service at once. A visible one
                    // waits for the second pass.
                    if (row.hidden) { // cache it because this folder is hidden
                        synchronized(running) {
                            if(!running.get()) {
                                return;
                            }
                            database.createCachedService(row.id, row.name, row.modified);
                        }
                    } else {
                        uncachedChildren.put(row.id, row.parentFolderId);
                    }
                } else {    // update existing service (if modified date is now newer)
                    // A cache with no cached service for the same id leaves the row untouched.
                    ServerDatabaseInfo si = database.findServiceByIdCached(row.id);
                    if (si == null) {
                        continue;
                    }
                    // Only folders whose modified time differs from the cache's timestamp are
                    // moved, renamed or re-synced. Mismatch and visibility checks below run for
                    // every cached row.
                    if (!row.modified.equals(cache.timestamp)) {
                        GeneiousService gs = si.getGeneiousService();
                        boolean reattached = false;
                        if (gs instanceof ServerDatabaseInfo) {
                            // A parent id that differs from the containing service's folder id
                            // means the folder moved. It is reattached only when both services are
                            // ServerDatabaseService. A reattached folder skips renaming and
                            // syncing this round, and its cache timestamp is left unchanged.
                            if (row.parentFolderId != ((ServerDatabaseInfo) gs).getFolderId()) {  // has been moved
                                ServerDatabaseInfo newParent = database.findServiceByIdCached(row.parentFolderId);
                                if (si instanceof ServerDatabaseService && newParent instanceof ServerDatabaseService) {
                                    synchronized(running) {
                                        if(!running.get()) {
                                            return; // abort any actions
                                        }
                                        ((ServerDatabaseService) si).reattachTo((ServerDatabaseService) newParent);
                                        reattached = true;
                                    }
                                }
                            }
                        }
                        if (!reattached) {
                            if (!row.name.equals(si.getFolderName())) {
                                updateServiceName(row.id, row.name);
                            }
                            if (row.groupId != si.getUserId() && row.id != 1) {   // the root folder is skipped
                                si.setFolderId(row.groupId);
                            } 

                            URN urn = si.getUrn();
                            // Covers both cases: the URNs differ, or exactly one side is null.
                            // When both are null nothing changes.
                            if (urn != null && !urn.equals(row.urn) ||  urn == null && row.urn != null) {
                                si.setUrn(row.urn);

                            }
                            // Documents and attributes are synced before the cache timestamp
                            // advances. If either throws, the old timestamp remains and the folder
                            // compares as changed again.
                            syncDocuments(row.id);
                            syncAttributes(row.id);
                            cache.timestamp = row.modified;
                        }
                    }
                    // A mismatch is either a no-access service whose group is now viewable, or a
                    // normal service whose group is no longer viewable. Such a service is detached
                    // from its parent and queued to be added again through addChildService in the
                    // second pass. Hidden rows are never checked.
                    boolean mismatched = !row.hidden && isServiceMismatched(si, row.groupId);
                    if (mismatched) {
                        GeneiousService gs = si.getGeneiousService();
                        if(gs instanceof ServerDatabaseService) {
                            ServerDatabaseService ss = (ServerDatabaseService) gs;
                            ss.removeChildService(si, true);
                            uncachedChildren.put(row.id, ss.getFolderId());
                        }
                    }
                    // The visible flag follows edit permission on the row's group. Icons are
                    // refreshed only when the flag flips.
                    boolean folderCacheVisible = settings.canEdit(row.groupId);
                    if (folderCacheVisible != cache.visible) {
                        cache.visible = folderCacheVisible;
                        if (si instanceof ServerDatabaseService) {
                            ServerDatabaseService gs = (ServerDatabaseService) si;
                            gs.refreshIcons();
                        }
                    }
                }
            }
            if(!running.get()) {
                return;
            }
            // Pass two: add a child service under each queued folder's parent.
            for (Map.Entry<Integer, Integer> currentChild : uncachedChildren.entrySet()) {
                int childId = currentChild.getKey();
                int parentId = currentChild.getValue();
                // Folders that already have a service, or whose parent is itself still queued, are
                // skipped. For example, if new folder 7 sits inside new folder 5, 5 is added this
                // round and 7 is left for a later round.
                if (!uncachedChildren.containsKey(parentId) && database.findServiceByIdCached(childId) == null) {
                    EntryRecord folderToSync = serverConnection.getEntry(childId);
                    ServerDatabaseInfo parentService = database.findServiceByIdCached(parentId);
                    if (parentService instanceof ServerDatabaseService) {
                        synchronized(running) {
                            if(!running.get()) {
                                return;
                            }
                            ((ServerDatabaseService) parentService).addChildService(folderToSync);
                        }
                    }
                }
            }
        } catch (DatabaseServiceException e) {
            // Errors are printed only while the monitor is running and the database is open.
            // Errors raised during shutdown are silent.
            if(!database.hasShutdownOrStartedShuttingDown() && running.get()) {
                e.printStackTrace();
            }
        }

        completedSyncs.incrementAndGet();
    }

    private boolean isServiceMismatched(ServerDatabaseInfo si, int groupId) throws DatabaseServiceException {
        return    (si instanceof NoAccessServerDatabaseService && settings.canView(groupId))
                || (si instanceof ServerDatabaseService && !settings.canView(groupId));
    }

    /**
     * Only renames an existing cached service. Folder 1 and ids with no service are left as they
     * are.
     */
    private void updateServiceName(int folderId, String newName) {
        if(folderId == 1) {
            return; // the root folder is never renamed
        }
        ServerDatabaseInfo info = database.findServiceByIdCached(folderId);
        if(info != null) {
            info.setName(newName);
        }
    }

    /**
     * Recursively remove the caches of a service and its child services
     */
    void removeServiceCaches(ServerDatabaseInfo parent) {
        // Recurses depth-first, so every descendant's cache is removed before this folder's.
        // Children that are not ServerDatabaseInfo are not visited.
        for (GeneiousService sdi : parent.getServices()) {
            if (sdi instanceof ServerDatabaseInfo) {
                removeServiceCaches((ServerDatabaseInfo) sdi);
            }
        }
        int folderId = parent.getFolderId();
        // remove the folder cache
        synchronized (caches) {
            caches.remove(folderId);
        }
    }




    /**
     * Synchronizes the child folders and cached documents of a folder with the server
     *
     * @throws DatabaseServiceException
     */
    private void syncDocuments(int folderId) throws DatabaseServiceException {
        // Only folders served by a ServerDatabaseService are synced; any other folder returns
        // without change. The method removes child folders gone from the server, refreshes or adds
        // documents, reports removed documents, and finally marks the folder synced.
        ServerDatabaseInfo gsi = database.findServiceByIdCached(folderId);
        if (!(gsi instanceof ServerDatabaseService)) {
            return;
        }
        ServerDatabaseService gs = (ServerDatabaseService) gsi;
        DocumentCache folderCache = getCache(folderId);
        EntryRecord folderEntry = serverConnection.getEntry(folderId);

        // Ids of the child folders the server currently lists under this folder.
        Set<Integer> folderRealChildrenIds = new HashSet<Integer>();
        for (EntryRecord f : folderEntry.getChildren()) {
            folderRealChildrenIds.add(f.getRow().id);
        }
        List<? extends GeneiousService> folderCachedChildren = gs.getChildServices();
        for (GeneiousService c : folderCachedChildren) {
            if (c instanceof ServerDatabaseInfo) {
                ServerDatabaseInfo cDbServiceInfo = (ServerDatabaseInfo) c;
                // A cached child whose folder id the server no longer lists is detached. The
                // method stops if monitoring has been stopped.
                if (!folderRealChildrenIds.contains(cDbServiceInfo.getFolderId())) {
                    synchronized(running) {
                        if(running.get()) {
                            gs.removeChildService(cDbServiceInfo, false);
                        } else {
                            return;
                        }
                    }
                }
            }
        }

        // Entries whose soft reference was cleared become null but keep their URN. A document
        // still on the server is then not treated as new. One gone from the server is counted as a
        // missing cached document below.
        folderCache.removeCollected();

        boolean problems = false;
        Set<URN> serverDocUrns = new HashSet<URN>();
        List<DocumentRecord> serverDocs = serverConnection.listRange(folderId, settings.getUserId());

        for (DocumentRecord doc : serverDocs) {
            URN docUrn;
            try {
                docUrn = new URN(doc.urn);
            } catch (MalformedURNException e) {
                throw new IllegalStateException(e);  // should never happen
            }
            // A null entry (a placeholder or a cleared reference) counts as present but gets no
            // update.
            if (folderCache.containsDocument(docUrn)) {
                CachedDocument cDoc = folderCache.getEntry(docUrn);
                if (cDoc != null) {
                    Timestamp newDocTimestamp = doc.modified;
                    // A changed modification time refetches the document description and pushes
                    // its XML into the document. If the fetch returns nothing, the old timestamp
                    // stays and the next sync tries again.
                    if (!cDoc.getTimestamp().equals(newDocTimestamp)) {
                        List<ServerDocumentInfo> descriptions = serverConnection.fetchItems(Collections.singletonList(docUrn), settings.getUserId(), ProgressListener.EMPTY);
                        if (descriptions.size() != 0) {
                            ServerDocumentInfo descr = descriptions.get(0);
                            cDoc.updateDocument(newDocTimestamp, descr.element);
                        }
                    } else {
                        // With an unchanged main timestamp, the global and user additional XML
                        // timestamps are compared separately. Null server timestamps are ignored.
                        if (doc.globalXmlModified != null && !doc.globalXmlModified.equals(cDoc.xmlTimestamp)) {
                            cDoc.updateAdditionalXml(false, doc.globalXmlModified);
                        }
                        if (doc.userXmlModified != null && !doc.userXmlModified.equals(cDoc.additionalTimestamp)) {
                            cDoc.updateAdditionalXml(true, doc.userXmlModified);
                        }
                    }
                }
            } else {
                // A URN not in the cache gets a null placeholder before retrieval.
                // retrieveDocument is told whether the folder had already been synced once.
                problems = true;   // modification detected (document added)
                folderCache.addPlaceholder(docUrn);
                synchronized(running) {
                    if(running.get()) {
                        gs.retrieveDocument(docUrn, folderCache.synced);
                    } else {
                        return;
                    }
                }
            }
            serverDocUrns.add(docUrn);
        }

        List<AnnotatedPluginDocument> removedDocuments = new ArrayList<AnnotatedPluginDocument>();
        int missingCachedDocs = 0;
        // getUrns returns the live key set, so it is iterated while holding the cache's lock.
        synchronized(folderCache) {
            for(URN cachedDocUrn : folderCache.getUrns()) {
                if(!serverDocUrns.contains(cachedDocUrn)) {
                    AnnotatedPluginDocument doc = folderCache.getDocument(cachedDocUrn);
                    if (doc != null) {
                        removedDocuments.add(doc);
                    } else {
                        // A URN whose entry is null and that the server no longer lists is only
                        // counted. It stays in the map.
                        missingCachedDocs++;
                    }
                }
            }
        }
        synchronized(running) {
            if(!running.get()) {
                return;
            }
            for (AnnotatedPluginDocument doc : removedDocuments) {
                gs.onDocumentRemoved(doc, false);
            }
        }
        problems = problems || missingCachedDocs > 0 ;
        boolean knewFolderState = folderCache.synced;
        // Operator precedence gives (!knewFolderState && problems) || missingCachedDocs > 0. For
        // example, a new document in an already-synced folder triggers no refresh, the same on the
        // first sync does, and any missing cached document always does.
        if (!knewFolderState && problems || missingCachedDocs > 0) {
            gs.refreshFolderCounts();
        }
        // Reached only when no guarded step returned early, so an aborted first pass leaves the
        // folder unsynced.
        folderCache.synced = true;
    }


    /**
     * Compares the server's special elements for one folder with the cached attribute timestamps.
     * It fires one change notice if any was added, changed or removed.
     */
    private void syncAttributes(int folderId) throws DatabaseServiceException {
        ServerDatabaseInfo folder = database.findServiceByIdCached(folderId);
        if(!(folder instanceof ServerDatabaseService)) {
            return;
        }
        DocumentCache cache = getCache(folderId);
        Map<String, Timestamp> cachedAttributeTimestamps = cache.getAttributeTimestamps();
        List<SpecialElement> modifiedList = serverConnection.listChildren(folderId);
        // Starts with every cached key and drops each one the server lists. Whatever is left was
        // deleted on the server.
        Set<String> notFoundKeys = new HashSet<String>(cachedAttributeTimestamps.keySet());

        boolean complainNeeded = false;
        for(SpecialElement info : modifiedList) {
            String key = info.name;
            Timestamp theirTimestamp = info.modified;
            Timestamp ourTimestamp = cachedAttributeTimestamps.get(key);
            // New or changed timestamps are stored at once, but the change notice fires only once,
            // after the loop.
            if (ourTimestamp == null || !theirTimestamp.equals(ourTimestamp)) {
                complainNeeded = true;
                cache.setAttributeTimestamp(key, theirTimestamp);
            }
            notFoundKeys.remove(key);
        }
        cache.removeAttributes(notFoundKeys);
        if(complainNeeded || !notFoundKeys.isEmpty()) {
            ServerDatabaseService sf = (ServerDatabaseService)folder;
            sf.fireHiddenElementsChanged();
        }
    }

    /**
     * A silent no-op when the folder or document is not cached or the entry is a placeholder. A
     * null timestamp makes CachedDocument throw.
     */
    void setDocumentTimestamp(int folderId, URN docUrn, Timestamp timestamp) {
        DocumentCache cache = getCache(folderId);
        if(cache != null) {
            synchronized(cache) {
                CachedDocument cDoc = cache.getEntry(docUrn);
                if(cDoc != null) {
                    cDoc.setTimestamp(timestamp);
                }
            }
        }
    }
    /**
     * isUserXml true sets the user additional XML timestamp; false sets the global one.
     */
    void setDocumentAdditionalTimestamp(int folderId, URN docUrn, boolean isUserXml, Timestamp timestamp) {
        DocumentCache cache = getCache(folderId);
        if(cache != null) {
            synchronized(cache) {
                CachedDocument cDoc = cache.getEntry(docUrn);
                if(cDoc != null) {
                    cDoc.setAdditionalTimestamp(isUserXml, timestamp);
                }
            }
        }
    }


    /**
     * Replaces the folder timestamp that synchronize compares with each row's modified time. The
     * folder is then treated as unchanged until the server reports a different time.
     */
    public void setTimestamp(int folderId, Timestamp timestamp) {
        DocumentCache cache = getCache(folderId);
        if(cache != null) {
            synchronized(cache) {
                cache.timestamp = timestamp;
            }
        }
    }

    void setAttributeTimestamp(int folderId, String key, Timestamp timestamp) {
        DocumentCache cache = getCache(folderId);
        if(cache != null) {
            cache.setAttributeTimestamp(key, timestamp);
        }
    }

    /**
     * Registers a fresh cache for the folder, replacing any existing one. Old documents whose soft
     * reference still holds are copied across with their old modification times and reattached to
     * this folder's service. For user id 2 they are attached to the root service instead.
     * Placeholders, cleared references and attribute timestamps are not carried over, and the new
     * cache starts unsynced.
     */
    public void addCache(ServerDatabaseInfo folder, Timestamp timestamp, String name, boolean readOnly, boolean visible) {
        int folderId = folder.getFolderId();

        synchronized (caches) {
            Collection<CachedDocument> oldCachedDocs = null;
            if (caches != null && caches.get(folderId) != null) {
                oldCachedDocs = caches.get(folderId).documents.values();   // folder is being replaced
            }
            caches.put(folderId, new DocumentCache(name, timestamp, readOnly, visible));
            if (oldCachedDocs != null) {   // put the documents in the new folder cache
                for (CachedDocument doc : oldCachedDocs) {
                    AnnotatedPluginDocument apd = doc == null ? null: doc.getDocument();
                    if (apd != null) {
                        cacheDocument(folderId, apd, doc.getTimestamp());
                        if (folder instanceof ServerDatabaseService) {
                            ServerDatabaseService gs = (ServerDatabaseService) folder;
                            if (gs.getUserId() == 2) {
                                gs = gs.sharedDatabaseContext.getRootService();
                            }
                            apd.setDatabase(gs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any entry for the URN with a new soft reference. The additional XML timestamps
     * start as null.
     */
    public void cacheDocument(int folderId, AnnotatedPluginDocument doc, Timestamp timestamp) {
        DocumentCache folderCache = getCache(folderId);
        folderCache.putDocument(doc, timestamp);
    }

    /**
     * Returns null when the document is uncached, only a placeholder, or already reclaimed.
     */
    public AnnotatedPluginDocument getCachedDocument(int folderId, URN docUrn) {
        DocumentCache folderCache = getCache(folderId);
        synchronized(folderCache) {
            return folderCache.getDocument(docUrn);
        }
    }

    /**
     * Searches every folder cache, removes the first matching entry and returns its timestamp. A
     * placeholder is also removed but yields null, so the search goes on to the next cache.
     */
    public Timestamp takeTimestamp(URN docUrn) {
        synchronized(caches) {
            for(DocumentCache cache : caches.values()) {
                Timestamp timestamp = cache.takeTimestamp(docUrn);
                if(timestamp != null) {
                    return timestamp;
                }
            }
        }
        return null;
    }


    public void setDatabase(ServerDatabaseService database) {
        this.database = database;
    }

    /**
     * Per-folder state. A null value in documents marks a placeholder or a reclaimed document. Map
     * access is synchronized on the instance, while timestamp, visible and synced are read and
     * written directly by the monitor.
     */
    private static class DocumentCache {
        String name;
        Timestamp timestamp;
        final boolean readOnly;
        boolean visible;
        boolean synced;
        private final Map<URN, CachedDocument> documents;
        private final Map<String, Timestamp> attributeTimestamps;

        public DocumentCache(String name, Timestamp timestamp, boolean readOnly, boolean visible) {
            this.name = name;
            this.timestamp = timestamp;
            this.readOnly = readOnly;
            this.visible = visible;
            documents = new HashMap<URN, CachedDocument>();
            attributeTimestamps = new HashMap<String, Timestamp>();
            synced = false;
        }

        /**
         * URNs are gathered first and then written, so the map is not changed while its entry set
         * is being iterated.
         */
        synchronized void removeCollected() {
            List<URN> collected = new ArrayList<URN>();
            for (Map.Entry<URN, CachedDocument> currentDoc : documents.entrySet()) {
                CachedDocument doc = currentDoc.getValue();
                if (doc != null && doc.documentRef.get() == null) {
                    collected.add(currentDoc.getKey());
                }
            }
            for (URN docUrn : collected) {
                documents.put(docUrn, null);
            }
        }

        /**
         * Returns the live key set, not a copy. Callers iterating it must hold this cache's lock.
         */
        synchronized Set<URN> getUrns() {
            return documents.keySet();
        }

        synchronized CachedDocument getEntry(URN docUrn) {
            return documents.get(docUrn);
        }

        synchronized AnnotatedPluginDocument getDocument(URN docUrn) {
            CachedDocument cache = getEntry(docUrn);
            return cache == null ? null : cache.getDocument();
        }

        synchronized void putDocument(AnnotatedPluginDocument aPluginDoc, Timestamp timestamp) {
            documents.put(aPluginDoc.getURN(), new CachedDocument(aPluginDoc, timestamp));
        }

        /**
         * Atomic remove a document and return its modified timestamp
         */
        synchronized Timestamp takeTimestamp(URN docUrn) {
            // A placeholder is removed too and yields null.
            CachedDocument cachedDoc = documents.remove(docUrn);
            return cachedDoc != null ? cachedDoc.getTimestamp() : null;
        }

        /**
         * check if a document is in the cache under docUrn
         * @param docUrn docURN to test
         */
        synchronized boolean containsDocument(URN docUrn) {
            return documents.containsKey(docUrn);
        }

        /**
         * adds null to the document cache if the document is not already in the cache
         */
        synchronized void addPlaceholder(URN docUrn) {
            // Never overwrites an existing entry, live or null.
            if(!documents.containsKey(docUrn)) {
                documents.put(docUrn, null);
            }
        }

        /**
         * Returns a copy, so callers can iterate it while other threads change the stored map.
         */
        synchronized Map<String, Timestamp> getAttributeTimestamps() {
            return new HashMap<String, Timestamp>(attributeTimestamps);
        }

        synchronized void setAttributeTimestamp(String key, Timestamp timestamp) {
            attributeTimestamps.put(key, timestamp);
        }

        synchronized void removeAttributes(Collection<String> keys) {
            for(String key : keys) {
                attributeTimestamps.remove(key);
            }
        }

    }

    /**
     * Holds a document through a soft reference, so the garbage collector may reclaim it under
     * memory pressure. Holds timestamps for the document and its global and user additional XML.
     */
    private static class CachedDocument {
        final SoftReference<AnnotatedPluginDocument> documentRef;
        Timestamp timestamp;   // modified timestamp of the document
        Timestamp xmlTimestamp = null; // timestamp of the global additional xml
        Timestamp additionalTimestamp = null;   // timestamp of the user additional xml

        /**
         * A null modification time is rejected, so getTimestamp never returns null for a stored
         * entry.
         */
        CachedDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            if (timestamp == null)
                throw new IllegalStateException("timestamp should not be null");
            this.documentRef = new SoftReference<AnnotatedPluginDocument>(document);
            this.timestamp = timestamp;
        }

        Timestamp getTimestamp() {
            return timestamp;
        }

        void setTimestamp(Timestamp timestamp) {
            if (timestamp == null)
                throw new IllegalStateException("timestamp should not be null");
            this.timestamp = timestamp;
        }

        void setAdditionalTimestamp(boolean isUserXml, Timestamp timestamp) {
            if (isUserXml) {
                this.additionalTimestamp = timestamp;
            } else {
                this.xmlTimestamp = timestamp;
            }
        }

        AnnotatedPluginDocument getDocument() {
            return documentRef.get();
        }

        /**
         * The timestamp advances even when the document has been reclaimed and receives no XML.
         */
        void updateDocument(Timestamp timestamp, Element newXml) {
            if (timestamp == null)
                throw new IllegalStateException("timestamp should not be null");
            AnnotatedPluginDocument aDoc = documentRef.get();
            if (aDoc != null) {
                aDoc.documentChanged(newXml);
            }
            this.timestamp = timestamp;
        }

        /**
         * Notifies the live document, if any, and records the new timestamp for the chosen kind of
         * XML.
         */
        void updateAdditionalXml(boolean isUserXml, Timestamp timestamp) {
            AnnotatedPluginDocument aDoc = documentRef.get();
            if (aDoc != null) {
                aDoc.additionalXmlChanged();
            }
            setAdditionalTimestamp(isUserXml, timestamp);
        }
    }
}
