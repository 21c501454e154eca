/*
 * Keeps a local per-folder cache of server documents and metadata timestamps in step with a server
 * by polling it on a background daemon thread. start() launches the thread, which waits for the
 * database service, loads metadata timestamps once, then calls syncWithServer about every 3
 * seconds until stop() clears the running flag. Each pass compares the server's folder records
 * with folderCaches: it adds new folders or creates hidden ones, renames, regroups, reparents or
 * resyncs changed ones, and detaches folders the server no longer reports. folderCaches and each
 * FolderCache are guarded by their own monitors, and the steps that change the folder tree recheck
 * running while holding its monitor. The other public methods register folders and record
 * timestamps of local changes, so a later poll finds matching timestamps and skips that work.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import unnamed.Timing;

public final class DatabaseSyncMonitor {

    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Set through setDatabase; the monitor thread dereferences it right away, so it must be set
     * before start() is called.
     */
    private ServerDatabaseService database;

    /**
     * Keyed by folder id. A folder without an entry is skipped by refreshCaches and treated as new
     * by syncWithServer.
     */
    private final Map<Integer, FolderCache> folderCaches = new HashMap<Integer, FolderCache>();

    /**
     * Set and cleared while holding its own monitor. Tree-changing sync steps recheck it inside
     * that same monitor, so once stop() has left its block, none of those steps can start.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final String serverName;

    private final UserSession userSession;

    private final ServerApi serverApi;

    public DatabaseSyncMonitor(ServerApi serverApi, String serverName, UserSession userSession) {
        this.serverName = serverName;
        this.userSession = userSession;
        this.serverApi = serverApi;
    }

    /**
     * Replaced on each start() call, so stop() interrupts only the most recently started thread.
     */
    Thread monitorThread = null;
    /**
     * Starts a thread that syncs with the server every 3 seconds
     */
    public void start() {
        synchronized (running) {
            running.set(true);
        }

        monitorThread = new Thread("Monitor server database(" + serverName + ") for updates") {
            @Override
            public void run() {

                // Blocks until the database service is ready, before any cache or folder lookup is
                // made.
                database.waitForInitialization();

                refreshCaches();

                while (running.get()) {
                    try {
                        long startTime = Timing.currentTime();
                        syncWithServer();
                        Timing.reportIfSlow(startTime, 1000, "checking server DB with " + serverName);
                        // An interrupt from stop() lands here. The exception is swallowed and the
                        // loop rechecks running, so the thread ends after the current pass instead
                        // of sleeping out the 3 seconds.
                        sleep(3000);
                    }catch(InterruptedException e) {

                    }
                }
            }
        };
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /**
     * Loads the metadata timestamps from the server into the corresponding folder caches
     */
    private void refreshCaches() {
        try {
            // Each DocumentInfo's id is used as a folder id. Entries for folders that have no
            // cache yet are dropped, and a server failure leaves metadata empty until
            // syncFolderAttributes fills it.
            for(DocumentInfo documentInfo : serverApi.getDocumentInfos()) {
                FolderCache folderCache = getFolderCache(documentInfo.id);
                if(folderCache == null) {
                    continue;
                }
                folderCache.putMetadataTimestamp(documentInfo.name, documentInfo.timestamp);
            }
        }
        catch(DatabaseServiceException e) {
            // ignored
        }
    }

    /**
     * Gets cache of documents for given folder
     * @param folderId folder ID
     * @return FolderCache object
     */
    private FolderCache getFolderCache(int folderId) {
        // Returns null for a folder that was never registered with putFolderCache or was removed
        // by removeFolder.
        synchronized (folderCaches) {
            return folderCaches.get(folderId);
        }
    }

    /**
     * Stops monitor thread
     */
    public void stop() {
        synchronized (running) {
            running.set(false);
        }
        if (monitorThread != null) {
            // Interrupting cuts the 3-second sleep short, so the loop sees the cleared flag
            // without waiting.
            monitorThread.interrupt();
        }
    }

    /**
     * Counts passes that reach the end, including ones whose DatabaseServiceException was caught.
     * Passes that return early after stop() are not counted.
     */
    private AtomicInteger syncCount = new AtomicInteger(0);

    /**
     * Runs in three phases: walk the server's folder records, add queued new folders, then detach
     * cached folders the server no longer lists. The method is synchronized, so two passes cannot
     * overlap.
     */
    private synchronized void syncWithServer() {
        try {
            // The session is refreshed first so the key read below and the group access checks use
            // current state.
            userSession.refreshSession();
            final Set<Integer> unexamined;
            synchronized (folderCaches) {
                // Snapshot of every cached id. Ids seen in the server list are removed, so what
                // remains afterwards is the set of folders the server dropped.
                unexamined = new HashSet<Integer>(folderCaches.keySet());
            }
            final List<FolderRecord> folderRecords = serverApi.getFolderRecords(userSession.getSessionKey());

            // Maps folder id to parent id for visible folders that need adding: new ones, plus
            // existing ones whose access type changed and were removed below.
            Map<Integer, Integer> parentFolderIds = new HashMap<Integer, Integer>();
            for (FolderRecord folderRecord : folderRecords) {
                FolderCache folderCache = getFolderCache(folderRecord.id);
                if (folderCache == null) {
                    // Hidden folders are created directly and never pass through the
                    // parent-ordering step in phase two.
                    if(folderRecord.hidden) {
                        synchronized (running) {
                            if (!running.get()) {
                                return;
                            }
                            database.createHiddenFolder(folderRecord.id, folderRecord.name, folderRecord.timestamp);
                        }
                    }else {
                        parentFolderIds.put(folderRecord.id, folderRecord.parentId);
                    }
                } else {
                    unexamined.remove(folderRecord.id);
                    FolderNode node = database.findCachedFolderById(folderRecord.id);
                    if(node == null) {
                        continue;
                    }
                    // Nothing below runs unless the server timestamp differs from the cached one.
                    // A folder whose timestamp was just recorded through setFolderTimestamp is
                    // therefore left alone.
                    if(!folderRecord.timestamp.equals(folderCache.timestamp)) {
                        if(!folderRecord.name.equals(node.getFolderName())) {
                            setFolderName(folderRecord.id, folderRecord.name);
                        }
                        // Folder id 1 is never regrouped here, and setFolderName never renames it
                        // either.
                        if(folderRecord.group != node.getGroup() && folderRecord.id != 1) {
                            node.setGroup(folderRecord.group);
                        }

                        GeneiousService parentService = node.getParentFolder();

                        boolean attached = false;
                        // Moves the node when the server reports a different parent. The move
                        // happens only when both the node and the new parent are
                        // ServerDatabaseService.
                        if(parentService instanceof FolderNode && folderRecord.parentId != ((FolderNode) parentService).getFolderId()) {
                            FolderNode newParent = database.findCachedFolderById(folderRecord.parentId);
                            if(node instanceof ServerDatabaseService && newParent instanceof ServerDatabaseService) {
                                synchronized (running) {
                                    if (!running.get()) {
                                        return;
                                    }
                                    ((ServerDatabaseService) node).attachTo((ServerDatabaseService) newParent);
                                }
                                attached = true;
                            }
                        }

                        // After a move, the document sync is skipped and the cached timestamp
                        // stays old. The next pass still sees a mismatch, finds the parent now
                        // matching, and then syncs.
                        if(!attached) {
                            syncFolder(folderRecord.id);
                            syncFolderAttributes(folderRecord.id);
                            // Updated only after both syncs succeed. If either throws, the old
                            // timestamp stays and the next pass retries.
                            folderCache.timestamp = folderRecord.timestamp;
                        }
                    }

                    // When the node's service type no longer fits the group restriction, the node
                    // is removed from its parent and queued under the same parent id, so phase two
                    // adds it back.
                    if(!folderRecord.hidden && isAccessChanged(node, folderRecord.group)) {
                        GeneiousService parentService = node.getParentFolder();
                        if(parentService instanceof ServerDatabaseService) {
                            ServerDatabaseService parentNode = (ServerDatabaseService) parentService;
                            parentNode.removeChildService(node, true);
                            parentFolderIds.put(folderRecord.id, parentNode.getFolderId());
                        }
                    }

                    // Tracks group access separately from the timestamp check, so icons update
                    // even when the folder itself has not changed.
                    boolean currentAccess = userSession.hasGroupAccess(folderRecord.group);
                    if (currentAccess != folderCache.hasAccess) {
                        folderCache.hasAccess = currentAccess;
                        if(node instanceof ServerDatabaseService) {
                            ((ServerDatabaseService) node).refreshIcons();
                        }
                    }
                }
            }

            if (!running.get()) {
                return;
            }

            // A folder whose parent is also queued in this pass is skipped. It keeps no cache, so
            // a later pass queues it again once the parent exists. For example, new folders 10
            // under 5 and 5 under 1: only 5 is added now.
            for (Map.Entry<Integer, Integer> entry : parentFolderIds.entrySet()) {
                int id = entry.getKey();
                int parentId = entry.getValue();
                if(!parentFolderIds.containsKey(parentId)) {
                    FolderNode folderNode = database.findCachedFolderById(id);
                    if(folderNode == null) {
                        // The folder's info is fetched only when no node is cached for it. The add
                        // is also skipped unless the parent is a ServerDatabaseService.
                        FolderInfo folderInfo = serverApi.getFolderInfo(id);
                        FolderNode parent = database.findCachedFolderById(parentId);
                        if (parent instanceof ServerDatabaseService) {
                            synchronized (running) {
                                if (!running.get()) {
                                    return;
                                }
                                ((ServerDatabaseService)parent).addChildRecord(folderInfo);
                            }
                        }
                    }
                }
            }

            // Any id still left here was cached but not listed by the server. Its node is detached
            // from its parent with the flag false, unlike the true used when access changes.
            for (int id : unexamined) {

                FolderNode folderNode = database.findCachedFolderById(id);
                if (folderNode != null) {
                    GeneiousService parentService = folderNode.getParentFolder();
                    if(parentService instanceof ServerDatabaseService) {
                        synchronized (running) {
                            if(!running.get()) {
                                return;
                            }
                            ((ServerDatabaseService)parentService).removeChildService(folderNode, false);
                        }
                    }
                }
            }

        } catch (DatabaseServiceException e) {
            // A server failure ends the rest of the pass. Any folder timestamps not yet updated
            // stay old, so the next pass repeats that work.
            e.printStackTrace();
        }
        syncCount.incrementAndGet();
    }

    /**
     * && binds tighter than ||. The result is true when the node is NoAccessServerDatabaseService
     * and the group is restricted, or when it is a ServerDatabaseService and the group is not
     * restricted.
     */
    private boolean isAccessChanged(FolderNode node, int group) throws DatabaseServiceException {
        return node instanceof NoAccessServerDatabaseService && userSession.isGroupRestricted(group) ||
                node instanceof ServerDatabaseService && !userSession.isGroupRestricted(group);
    }

    /**
     * Does nothing for folder id 1 or for an id with no cached node.
     */
    private void setFolderName(int folderId, String name) {
        if(folderId != 1) {
            FolderNode folderNode = database.findCachedFolderById(folderId);
            if (folderNode != null) {
                folderNode.setFolderName(name);
            }
        }
    }


    /**
     * Removes the caches of the given folder and all of its subfolders
     * @param folder folder to remove
     */
    void removeFolder(FolderNode folder) {
        // Depth-first: the caches of all descendant folders are removed before the folder's own.
        // Children that are not FolderNode are ignored.
        for(GeneiousService child : folder.getChildren()) {
            if(child instanceof FolderNode) {
                removeFolder((FolderNode) child);
            }
        }
        int folderId = folder.getFolderId();

        synchronized (folderCaches) {
            folderCaches.remove(folderId);
        }
    }

    /**
     * Synchronize folder with server
     * Compares database document records with current folder cache to find out which documents should be loaded/removed
     * from server folder cache
     * @param folderId folder ID
     * @throws DatabaseServiceException
     */
    private void syncFolder(int folderId) throws DatabaseServiceException {
        // Folders whose node is missing or not a ServerDatabaseService are not synced. The caller
        // still records the new timestamp for them.
        FolderNode node = database.findCachedFolderById(folderId);
        if(!(node instanceof ServerDatabaseService)) {
            return;
        }

        ServerDatabaseService folder = (ServerDatabaseService) node;

        FolderCache folderCache = getFolderCache(folderId);

        // Turns entries whose soft reference was cleared into null entries, so the loop below
        // treats them as already registered and does not refetch them.
        folderCache.removeClearedEntries();

        // Collects every URN the server reports for the folder. A cached URN missing from this set
        // is treated as removed on the server.
        final Set<URN> unexamined = new HashSet<URN>();

        List<DocumentRecord2> documentRecords = serverApi.getDocumentRecords(folderId);

        for (DocumentRecord2 documentRecord : documentRecords) {
            URN urn;
            try {
                urn = new URN(documentRecord.urn);
            } catch (MalformedURNException e) {
                // An unparseable URN from the server is rethrown unchecked, so it is not caught by
                // syncWithServer's DatabaseServiceException handler.
                throw new IllegalStateException(e);
            }

            // Read before the entry. A null entry, meaning a placeholder or a cleared reference,
            // counts as registered but skips the refresh below.
            boolean registered = folderCache.containsDocument(urn);
            CachedDocument cachedDoc = folderCache.getEntry(urn);
            if(cachedDoc != null) {
                Timestamp timestamp = documentRecord.timestamp;
                if(!cachedDoc.getTimestamp().equals(timestamp)) {
                    AnnotatedPluginDocument annotatedDoc = cachedDoc.getDocument();
                    // Only a document still in memory is refreshed. If it has been collected, the
                    // stored timestamp stays old and the mismatch is checked again next time.
                    if(annotatedDoc != null) {
                        List<URN> urns = new ArrayList<URN>();
                        urns.add(urn);
                        List<RetrievedDocument> documents = serverApi.fetchDocuments(urns, userSession.getSessionKey());
                        // If the server returns no document for the URN, the timestamp is still
                        // advanced and no change is pushed.
                        if(documents.size() != 0) {
                            annotatedDoc.documentChanged(documents.get(0).document);
                        }
                        cachedDoc.setTimestamp(timestamp);
                    }
                }
            }
            // A URN seen for the first time gets a placeholder before loading, so later passes do
            // not load it again while the load is pending.
            if (!registered) {
                folderCache.addPlaceholder(urn);
                synchronized (running) {
                    if(!running.get()) {
                        return;
                    }
                    folder.getDocument(urn);
                }
            }
            unexamined.add(urn);

        }

        List<AnnotatedPluginDocument> removedDocuments = new ArrayList<AnnotatedPluginDocument>();
        int failed = 0;

        // getDocumentUrns returns the live key set, so the cache's monitor is held while it is
        // iterated. For example, with cached A, B, C and server A, B: C is reported removed if
        // still loaded, otherwise it adds 1 to failed.
        synchronized (folderCache) {
            for (URN urn : folderCache.getDocumentUrns()) {
                if (!unexamined.contains(urn)) {
                    AnnotatedPluginDocument aDoc = folderCache.getDocument(urn);
                    if (aDoc != null) {
                        removedDocuments.add(aDoc);
                    } else {
                        failed++;
                    }
                }
            }
        }

        synchronized (running) {
            if(!running.get()) {
                return;
            }
            for(AnnotatedPluginDocument removed : removedDocuments) {
                folder.onDocumentRemoved(removed);
            }

            // Called even when failed is zero. Removed documents go out individually, and unloaded
            // ones only as a count.
            folder.onDocumentCountChanged(failed);
        }
    }

    private void syncFolderAttributes(int folderId) throws DatabaseServiceException {
        FolderNode node = database.findCachedFolderById(folderId);
        if(!(node instanceof ServerDatabaseService)) {
            return;
        }
        ServerDatabaseService folder = (ServerDatabaseService) node;

        FolderCache folderCache = getFolderCache(folderId);

        // A copy, so the comparison below is not affected by the puts and removals made while it
        // runs.
        Map<String, Timestamp> metadataTimestamps = folderCache.getMetadataTimestamps();

        List<DocumentInfo> documentInfos = serverApi.getDocumentInfos(folderId);

        Set<String> toBeRemoved = new HashSet<String>(metadataTimestamps.keySet());
        boolean metadataUpdated = false;
        for (DocumentInfo di : documentInfos) {
            String name = di.name;
            Timestamp timestamp = di.timestamp;
            Timestamp existingTimestamp = metadataTimestamps.get(name);
            // For example, with cached {a:t1, b:t2} and server {a:t1, c:t3}: c is added, b is
            // removed, and the views refresh once. With identical maps, nothing refreshes.
            if (existingTimestamp == null || !timestamp.equals(existingTimestamp)) {
                metadataUpdated = true;
                folderCache.putMetadataTimestamp(name, timestamp);
            }
            toBeRemoved.remove(name);
        }
        folderCache.removeMetadata(toBeRemoved);

        if (metadataUpdated || !toBeRemoved.isEmpty()) {
            folder.refreshFolderViews();
        }
    }

    /**
     * Records a local change's timestamp so the next syncFolder pass does not refetch the
     * document. It is ignored for unknown folders, unknown URNs, and placeholder entries.
     */
    void setDocumentTimestamp(int folderId, URN urn, Timestamp timestamp) {
        FolderCache folderCache = getFolderCache(folderId);
        if(folderCache == null) {
            return;
        }
        synchronized (folderCache) {
            CachedDocument cachedDoc = folderCache.getEntry(urn);

            if(cachedDoc == null) {
                return;
            }

            cachedDoc.setTimestamp(timestamp);
        }
    }

    /**
     * Lets local folder changes mark the cache as current, so syncWithServer skips the folder's
     * full update on the next pass.
     */
    public void setFolderTimestamp(int folderId, Timestamp timestamp) {
        FolderCache folderCache = getFolderCache(folderId);
        if(folderCache == null) {
            return;
        }
        synchronized (folderCache) {
            folderCache.timestamp = timestamp;
        }
    }

    void setMetadataTimestamp(int folderId, String name, Timestamp timestamp) {
        FolderCache folderCache = getFolderCache(folderId);
        if(folderCache == null) {
            return;
        }
        folderCache.putMetadataTimestamp(name, timestamp);
    }

    /**
     * Replaces any existing cache for the folder. Only documents still in memory are carried over,
     * with their timestamps. Placeholders, cleared entries and metadata timestamps are dropped,
     * and carried documents are pointed at the given node's database.
     */
    public void putFolderCache(FolderNode node, Timestamp timestamp, String folderName,
                          boolean readOnly, boolean hasAccess) {

        int folderId = node.getFolderId();

        synchronized (folderCaches) {
            Collection<CachedDocument> oldDocuments = null;

            if (folderCaches != null && folderCaches.get(folderId) != null) {
                // A view of the old map's values. The view still reaches the old map after the put
                // below replaces the cache entry.
                oldDocuments = folderCaches.get(folderId).documents.values();
            }
            
            folderCaches.put(folderId, new FolderCache(folderName, timestamp, readOnly, hasAccess));
            if(oldDocuments != null) {
                for(CachedDocument doc : oldDocuments) {
                    AnnotatedPluginDocument od = doc == null ? null : doc.getDocument();
                    if(od != null) {
                        this.addDocument(folderId, od, doc.getTimestamp());
                        if(node instanceof ServerDatabaseService) {
                            od.setDatabase((ServerDatabaseService) node);
                        }
                    }
                }
            }
        }
    }

    public void addDocument(int folderId, AnnotatedPluginDocument annotatedPluginDocument, Timestamp timestamp) {
        // Requires the folder to have been registered with putFolderCache, since there is no null
        // check.
        getFolderCache(folderId).putDocument(annotatedPluginDocument, timestamp);
    }


    /**
     * Same precondition as addDocument. An unregistered folder makes folderCache null here.
     */
    public AnnotatedPluginDocument getDocument(int folderId, URN urn) {
        FolderCache folderCache = getFolderCache(folderId);
        synchronized (folderCache) {
            return folderCache.getDocument(urn);
        }
    }

    /**
     * Removes the URN from all folder caches, since the caller does not name a folder.
     */
    public void removeDocument(URN urn) {
        synchronized (folderCaches) {
            for(FolderCache folderCache : folderCaches.values()) {
                folderCache.removeDocument(urn);
            }
        }
    }

    public void setDatabase(ServerDatabaseService database) {
        this.database = database;
    }

    /**
     * Holds the document through a soft reference so memory pressure can reclaim it while the
     * server timestamp stays available. The constructor and setter both reject a null timestamp.
     */
    private static class CachedDocument {
        final SoftReference<AnnotatedPluginDocument> documentRef;

        Timestamp timestamp;

        CachedDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            if(timestamp == null) {
                throw new IllegalStateException("timestamp should not be null");
            }
            this.documentRef = new SoftReference<AnnotatedPluginDocument>(document);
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

        AnnotatedPluginDocument getDocument() {
            return documentRef.get();
        }
    }

    /**
     * Folder caches are used by {@link com.nordedex.plugins.serverDatabase.DatabaseSyncMonitor} to keep cached and
     * updated copies of server documents.
     */
    private static class FolderCache {
        String folderName;
        Timestamp timestamp;
        final boolean readOnly;
        boolean hasAccess;

        /**
         * A null value marks a URN that is known from the server but has no loaded document:
         * either a placeholder awaiting load or an entry whose reference was cleared.
         */
        private final Map<URN, CachedDocument> documents;
        /**
         * Maps a name to the server timestamp last seen for it. Filled by refreshCaches and
         * syncFolderAttributes, and by setMetadataTimestamp for local changes.
         */
        private final Map<String, Timestamp> metadataTimestamps;

        public FolderCache(String folderName, Timestamp timestamp, boolean readOnly, boolean hasAccess) {
            this.folderName = folderName;
            this.timestamp = timestamp;
            this.readOnly = readOnly;
            this.hasAccess = hasAccess;
            documents = new HashMap<URN, CachedDocument>();
            metadataTimestamps = new HashMap<String, Timestamp>();
        }

        // Documents are held by soft references, which the garbage collector may clear.
        synchronized void removeClearedEntries() {
            // Keys are collected first and written afterwards, because changing the map while
            // iterating its entry set is not allowed.
            final List<URN> scanId = new ArrayList<URN>();
            for (Map.Entry<URN, CachedDocument> ee : documents.entrySet()) {
                CachedDocument value = ee.getValue();
                if (value != null && value.documentRef.get() == null) {
                    scanId.add(ee.getKey());
                }
            }
            for (URN id : scanId) {
                documents.put(id, null); // Make sure its still in the hashmap so sync with server can know not to retrieve a new one
            }
        }


        synchronized Set<URN> getDocumentUrns() {
            // Returns the live key set rather than a copy, so callers must hold this cache's
            // monitor while iterating it, as syncFolder does.
            return documents.keySet();
        }

        synchronized CachedDocument getEntry(URN urn) {
            return (documents.get(urn));
        }

        synchronized AnnotatedPluginDocument getDocument(URN urn) {
            CachedDocument entry = getEntry(urn);
            return entry == null ? null : entry.getDocument();
        }

        synchronized void putDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            documents.put(document.getURN(), new CachedDocument(document, timestamp));
        }

        synchronized void removeDocument(URN urn){
            documents.remove(urn);
        }

        synchronized boolean containsDocument(URN urn) {
            return documents.containsKey(urn);
        }

        synchronized void addPlaceholder(URN urn) {
            // Never overwrites an existing entry, so a loaded document is not replaced with null.
            if(!documents.containsKey(urn)) {
                documents.put(urn, null);
            }
        }

        synchronized Map<String, Timestamp> getMetadataTimestamps() {
            // Returns a copy that can be read without holding the lock.
            return new HashMap<String, Timestamp>(metadataTimestamps);
        }

        synchronized void putMetadataTimestamp(String name, Timestamp timestamp) {
            metadataTimestamps.put(name, timestamp);
        }

        synchronized void removeMetadata(Collection<String> names) {
            for (String name : names) {
                metadataTimestamps.remove(name);
            }
        }

    }
}
