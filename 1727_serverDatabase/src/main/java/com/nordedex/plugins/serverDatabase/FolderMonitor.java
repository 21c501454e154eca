package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Watches one server database account by polling the folder table on a background thread, keeping
 * a per-folder cache of document URNs and timestamps so that renamed, moved, added and removed
 * folders and changed documents can be passed to the owning service.
 */
final class FolderMonitor {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private ServerDatabaseService databaseService;
    private SettingsStore reconnector;

    /**
     * The user's <b>local view</b> of the server's content. Maps folder IDs to {@link DocumentCache} objects that memorise
     * the state of the server's documents within each folder.
     */
    private final Map<Integer, FolderMonitor.DocumentCache> cachedFolders = new HashMap<Integer, FolderMonitor.DocumentCache>();

    /**
     * Guards every change to the service tree: mutating steps lock on this flag and recheck it, so
     * after stopMonitoring returns no further tree changes are applied.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final String databaseName;

    private final DatabaseUser credentials;// used for querying

    private ManagedConnection connection;
    private final ConnectionPool connectionPool;

    private StatementWrapper folderQuery;
    private StatementWrapper documentQuery;

    /**
     * Set only once both prepared statements exist; the monitor loop uses it to choose between
     * polling and reconnecting.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    public FolderMonitor(ConnectionPool connectionPool, String databaseName, DatabaseUser credentials, SettingsStore reconnector) {
        this.databaseName = databaseName;
        this.credentials = credentials;
        this.connectionPool = connectionPool;
        this.reconnector = reconnector;
    }

    private final Object connectLock = new Object();

    /**
     * Attempts to establish a database connection, and if successful sets up prepared statements to query folders and
     * documents.
     * <p/>
     * Once the statements have been prepared, we need to execute a folder check, normally as soon as possible.
     */
    private void connect() {
        // Serialises connection attempts so that two callers cannot each obtain a pooled
        // connection and overwrite the fields prepared by the other.
        synchronized (connectLock) {
            if (connected.get()) { // it's possible that we were holding on the synchronized block while another attempt
                return;            // to connect completed, in which case this connection attempt can bail immediately
            }
            try {
                connection = connectionPool.getConnection();

                folderQuery = connection.prepareStatement(
                        "SELECT id, modified, name, parent_folder_id, visible FROM folder WHERE " +
                                "g_group_id IN (select g_group_id from g_user_group_role where g_user_id = ?)" +
                                "OR (visible = ? AND " +
                                "id NOT IN (select hidden_folder_id from hidden_folder_to_user " +
                                "WHERE user_id != ?))");
                // The same user id is bound to parameters 1 and 3; parameter 2 is bound to false,
                // so the visible clause matches rows whose visible column is false.
                folderQuery.setParameter(1, credentials.getUserId());
                folderQuery.setParameter(2, false);
                folderQuery.setParameter(3, credentials.getUserId());

                documentQuery = connection.prepareStatement("SELECT id, urn, modified FROM annotated_document WHERE folder_id = ?");

                connected.set(true);
            } catch (CouldNotObtainConnectionException e) {
                // A pool failure leaves connected false; the monitor loop keeps retrying on its
                // own 15 second wait, and the stored value of 60000 matches the one-minute
                // interval named in the message.
                Dialogs.showMessageDialog("You have lost your connection to the server database: " + databaseService.getFolderName() + ". " +
                        Program.name() + " will attempt to reconnect to the server every minute.", "Connection Lost",
                        null, Dialogs.DialogIcon.INFORMATION);
                reconnector.storeLong(databaseService.getUniqueID(),60000);
            } catch (SQLException e) {
                e.printStackTrace();
                // Any SQL failure while preparing statements returns the connection to the pool,
                // so the next attempt starts from a fresh connection.
                connected.set(false);
                connectionPool.releaseConnection(connection);
            }
        }
    }

    Thread monitorThread = null;

    /**
     * Starts the changes monitoring thread.
     */
    public void startMonitoring() {
        synchronized (running) {
            running.set(true);
        }
        // Each pass connects, checks folders, then releases the connection, so no pooled
        // connection is held during the one second wait; a failed connect waits 15 seconds
        // instead.
        monitorThread = new Thread("Monitor server database(" + databaseName + ") for updates") {
            @Override
            public void run() {
                while (running.get()) {
                    try {
                        if (connected.get()) {
                            long s = Logs.start();
                            checkFolders();
                            Logs.duration(s, 75L, "checking server DB with " + databaseName);
                            // checkFolders clears connected and releases the connection itself on
                            // SQLException, so the release here only happens after a pass that
                            // succeeded.
                            if (connected.get()) {
                                connectionPool.releaseConnection(connection);
                                connected.set(false);
                            }
                            sleep(1000);
                        } else {
                            connect();
                            if(!connected.get()){
                                sleep(15000);
                            }
                        }
                    } catch (InterruptedException ignore) {/* */}
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Returns null for a folder that addFolder has not registered.
     */
    private DocumentCache getFolderCache(int folderId) {
        DocumentCache cache = null;
        synchronized (cachedFolders) {
            cache = cachedFolders.get(folderId);
        }
        return cache;
    }

    /**
     * Stops the changes monitoring thread.
     */
    public void stopMonitoring() {
        synchronized (running) {
            running.set(false);
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    /**
     * Calls tasks to synchronise the local folder tree with the server. This method <b>must be called from a worker
     * thread</b>, as it performs potentially long-running JDBC calls.
     */
    private synchronized void checkFolders() {
        try {
            Set<Integer> knownIds;
            synchronized (cachedFolders) {
                // Whatever ids remain in this copy after the result set is read are folders the
                // server no longer returns, and they are removed from the tree below.
                knownIds = new HashSet<Integer>(cachedFolders.keySet());
            }

            ResultSet rs = folderQuery.executeQuery();
            Map<Integer, Integer> newFolders = new HashMap<Integer, Integer>();
            while (rs.next()) {
                int folderId = rs.getInt("id");
                int serverIndex = rs.getInt("parent_folder_id");
                String name = rs.getString("name");
                // Hidden folders are created straight away because they are not attached under a
                // parent folder node.
                boolean hidden = !rs.getBoolean("visible");
                Timestamp modified = rs.getTimestamp("modified");
                DocumentCache cache = getFolderCache(folderId);

                if (cache == null) {
                    // new visible folders are collected with their parent ids and attached after the result set
                    // has been read
                    if (hidden) {
                        synchronized (running) {
                            if (!running.get()) return;
                            databaseService.createHiddenFolder(folderId, name, modified);
                        }
                    } else {
                        newFolders.put(folderId, serverIndex);
                    }
                } else {
                    knownIds.remove(new Integer(folderId));
                    // The folder timestamp changes whenever its contents change, so documents are
                    // only resynced for folders whose timestamp moved.
                    if (!modified.equals(cache.modified)) {
                        ServiceNode serviceNode = databaseService.findServiceByIdForUpdate(folderId);
                        if (!name.equals(serviceNode.getFolderName())) {
                            renameFolder(folderId, name);
                        }
                        boolean reparented = false;
                        GeneiousService ownerService = serviceNode.getParent();
                        if (ownerService instanceof ServiceNode) {
                            // Display order holds the server folder id, so a mismatch with
                            // parent_folder_id means the folder was moved on the server.
                            if (serverIndex != ((ServiceNode) ownerService).getDisplayOrder()) {
                                ServiceNode dbService = databaseService.findServiceByIdForUpdate(serverIndex);
                                if (serviceNode instanceof ServerDatabaseService && dbService instanceof ServerDatabaseService) {

                                    synchronized (running) {
                                        if (!running.get()) return;
                                        ((ServerDatabaseService) serviceNode).reparentTo((ServerDatabaseService) dbService);
                                        reparented = true;
                                    }
                                }
                            }
                        }
                        // After a reparent the cache timestamp is left unchanged, so the next pass
                        // sees the folder as modified again and syncs its documents then.
                        if (!reparented) {
                            syncDocuments(folderId);
                            cache.modified = modified;
                        }
                    }
                }
            }
            rs.close();
            // Stopping while the result set is being read cancels the attach and remove stages for
            // this pass.
            if (!running.get()) return;

            for (Map.Entry<Integer, Integer> entry : newFolders.entrySet()) {
                int id = entry.getKey();
                Integer parentId = entry.getValue();

                // A new folder whose parent is also new is skipped; loadRootFolder on the topmost
                // new folder is expected to bring in the whole branch.
                if (newFolders.containsKey(parentId)) {
                    continue;
                }

                // Guards against attaching the same folder twice when it already appeared as part
                // of another branch.
                if (databaseService.findServiceByIdForUpdate(id) != null) {
                    continue;
                }
                FolderTree branch = FolderTree.loadRootFolder(connectionPool, id);
                ServiceNode parentNode = databaseService.findServiceByIdForUpdate(parentId);
                if (parentNode instanceof ServerDatabaseService) {
                    synchronized (running) {
                        if (!running.get()) return;
                        ((ServerDatabaseService) parentNode).addExistingChildFolder(branch);
                    }
                }
            }

            for (int missingFolder : knownIds) {
                ServiceNode serviceNode = databaseService.findServiceByIdForUpdate(missingFolder);
                if (serviceNode == null) {
                    continue;
                }
                GeneiousService node = serviceNode.getParent();
                if (node instanceof ServerDatabaseService) {
                    synchronized (running) {
                        if (!running.get()) return;
                        ((ServerDatabaseService) node).removeChildService(serviceNode);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warning("Lost connection to database: " + databaseName + ", will retry soon, printing stack trace.");
            logger.warning(StringUtilities.formatStackTrace(e));
            // The connection is returned through the database tools, and clearing connected makes
            // the loop reconnect on its next iteration.
            databaseService.getDatabaseTools().releaseConnection(connection);
            connected.set(false);
        }
    }

    private void renameFolder(int folderId, String newName) {
        // Folder id 1 is never renamed here.
        if (folderId != 1) {
            ServiceNode serviceNode = databaseService.findServiceByIdForUpdate(folderId);
            if (serviceNode != null) {
                serviceNode.setFolderName(newName);
            }
        }
    }

    /**
     * Removes the specified {@link ServiceNode} and all descendent folders
     * from the local cached folder references held in this {@link FolderMonitor}.
     *
     * @param serviceNode the {@link ServiceNode} to be removed
     */
    void removeFolder(ServiceNode serviceNode) {
        // Children are removed before the parent, so every folder id in the subtree leaves the
        // cache.
        for (GeneiousService node : serviceNode.listChildren()) {
            if (node instanceof ServiceNode) {
                removeFolder((ServiceNode) node);
            }
        }

        int folderId = serviceNode.getDisplayOrder();
        synchronized (cachedFolders) {
            cachedFolders.remove(folderId);
        }
    }

    /**
     * Updates a folder with the changes on the server by querying for all the <i>cached</i> documents contained
     * within it, and checking which have changed since the last check, were added, or deleted.
     * <p/>
     * Only documents previously added are monitored for changes. Newly added documents are those currently present on
     * the server that were not previously cached.
     * <p/>
     * This task queries the server for folder information using prepared SQL statements, so
     * {@link #connect()} must be called first.
     *
     * @param folderId the database folder whose documents will be synchronised with the server
     * @throws SQLException if anything goes wrong with the prepared statement that queries
     *                      the server for a list of documents in the specified folder
     */
    private void syncDocuments(int folderId) throws SQLException {
        ServiceNode dbService = databaseService.findServiceByIdForUpdate(folderId);
        if (!(dbService instanceof ServerDatabaseService)) {
            return;
        }
        ServerDatabaseService databaseService = (ServerDatabaseService) dbService;

        // This cannot be null, because checkFolders only calls this method for ids it found in the
        // cache.
        DocumentCache cache = getFolderCache(folderId);

        // mark potential collected documents as stale, presumably they were collected
        cache.clearStaleDocuments();

        Set<URN> processedDocuments = new HashSet<URN>(); // Contains the URNs of all documents NOT removed
        documentQuery.setParameter(1, folderId);

        ResultSet rs = documentQuery.executeQuery();
        try{
            while(rs.next()){
                URN urn;
                try {
                    urn = new URN(rs.getString("urn"));
                } catch (MalformedURNException e) {
                    // A malformed URN in the database aborts the whole pass with an unchecked
                    // exception instead of skipping the row.
                    throw new IllegalStateException(e);
                }

                // Use containsDocument() because AnnotatedPluginDocument could be null even if the document is in cache
                boolean hasCachedDoc = cache.containsDocument(urn);

                FolderMonitor.CachedDocument cachedDocument = cache.getEntry(urn);

                if(cachedDocument != null) {
                    Timestamp modified = rs.getTimestamp("modified");
                    // Only documents still held in memory get a change notification; if the
                    // reference was cleared the timestamp is left alone, so the change is noticed
                    // again later.
                    if(!cachedDocument.getModified().equals(modified)) {
                        AnnotatedPluginDocument doc = cachedDocument.getDocument();
                        if(doc != null) {
                            List<URN> list = new ArrayList<URN>();
                            list.add(urn);
                            List<ChangedDocument> changes = DatabaseFolder.queryDocuments(connectionPool, list);
                            // The document can be deleted between the two queries, which leaves an
                            // empty change list.
                            if(changes.size() != 0){
                                doc.documentChanged(changes.get(0).element);
                            }
                            cachedDocument.setModified(modified);
                        }
                    }
                }

                if(!hasCachedDoc){
                    // Add a placeholder, so that the document will be in the cache.  If we don't, the document would be
                    // removed again after this query ends, as we will have no record of its existence.
                    cache.addPlaceholder(urn);
                    synchronized(running) {
                        if(!running.get()) return;
                        // Loads the document from the service; the placeholder added first keeps
                        // the URN from being reported as removed at the end of this pass.
                        databaseService.getDocumentForUrn(urn);
                    }
                }
                processedDocuments.add(urn);
            }
        } finally {
            rs.close();
        }

        List<AnnotatedPluginDocument> docsToRemove = new ArrayList<AnnotatedPluginDocument>();
        int unknownRemoved = 0;
        synchronized(cache) {
            // Every cached URN that the query did not return was deleted on the server; only those
            // with a live document can be sent individually, and the rest are passed on as a
            // count.
            for(URN cachedUrn : cache.getDocumentUrns()) {
                if(!processedDocuments.contains(cachedUrn)) {
                    AnnotatedPluginDocument doc = cache.getDocument(cachedUrn);
                    if(doc != null) {
                        docsToRemove.add(doc);
                    } else {
                        ++unknownRemoved;
                    }
                }
            }
        }

        synchronized (running) { // make sure we can be killed
            if (!running.get()) {
                return;
            }

            for (AnnotatedPluginDocument document : docsToRemove) {
                databaseService.onDocumentRemoved(document);
            }
            databaseService.onDocumentCountChanged(unknownRemoved);
        }
    }

    

    /**
     * Does nothing if the folder or the document is not cached.
     */
    void updateDocumentTimestamp(int folderId, URN urn, Timestamp modified){
        FolderMonitor.DocumentCache cache = getFolderCache(folderId);
        if(cache != null) {
            synchronized(cache) {
                FolderMonitor.CachedDocument cachedDocument = cache.getEntry(urn);
                if(cachedDocument != null) {
                    cachedDocument.setModified(modified);
                }
            }
        }
    }

    /**
     * Adds a folder to this {@link FolderMonitor}'s watch list, so that changes (such as new documents or deleted
     * documents) are monitored.
     *
     * @param id        the unique ID of the database folder associated with this {@link
     *                  com.nordedex.geneious.publicapi.plugin.GeneiousService}
     * @param modified  the last modification date of this folder
     * @param name      the folder name, used for caching
     * @param isVisible true if this folder is visible in the user's local database view, false if it has been hidden
     */
    public void addFolder(int id, Timestamp modified, String name, boolean isVisible) {
        synchronized (cachedFolders) {
            // Replaces any existing cache for this id, which discards its document entries.
            cachedFolders.put(id, new FolderMonitor.DocumentCache(name, modified, isVisible));
        }
    }

    /**
     * Caches a reference to a document for the given folder. If a document with the same URN as given document is
     * already cached, it will be overwritten.
     *
     * @param folderId folder id that document resides in on server
     * @param document document to cache
     */
    public void cacheDocument(int folderId, AnnotatedPluginDocument document, Timestamp modified) {
        // The folder must already have been registered through addFolder, otherwise this throws
        // NullPointerException.
        FolderMonitor.DocumentCache cache = getFolderCache(folderId);
        cache.putDocument(document, modified);
    }

    /**
     * Search the cache of stored document references.
     *
     * @param folderId id of the folder to search
     * @param urn      the URN of the document to look for
     * @return the cached {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument} associated with
     *         the given <code>urn</code> or <code>null</code> if the document is not cached
     */
    public AnnotatedPluginDocument getCachedDocument(int folderId, URN urn) {
        // Also throws NullPointerException for a folder that has not been registered.
        FolderMonitor.DocumentCache cache = getFolderCache(folderId);
        synchronized(cache) {
            return cache.getDocument(urn);
        }
    }

    /**
     * Removes the given document from the cache. Watch - this is done for ALL cached folders.
     * @param urn document to remove
     */
    public void removeDocument(URN urn){
        synchronized(cachedFolders){
            for (FolderMonitor.DocumentCache cache : cachedFolders.values()) {
                cache.removeDocument(urn);
            }
        }
    }

    /**
     * Sets the {@link com.nordedex.plugins.serverDatabase.ServerDatabaseService} for this {@link FolderMonitor}.
     *
     * @param databaseService the owner of this {@link FolderMonitor}
     */
    public void setDatabaseService(ServerDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * Represents a folder in the database.
     * <p/>
     * Holds a cache of all documents contained within that folder.
     */
    private static class DocumentCache {
        String name;
        java.sql.Timestamp modified;
        final boolean visible;
        private final Map<URN, CachedDocument> documents;

        public DocumentCache(String name, java.sql.Timestamp modified, boolean visible) {
            this.name = name;
            this.modified = modified;
            this.visible = visible;
            this.documents = new HashMap<URN, CachedDocument>();
        }

        /**
         * Replaces entries whose document reference has been cleared by the garbage collector with placeholders.
         */
        synchronized void clearStaleDocuments() {
            List<URN> removeList = new ArrayList<URN>();
            for(Map.Entry<URN, FolderMonitor.CachedDocument> entry : documents.entrySet()) {
                FolderMonitor.CachedDocument cachedDocument = entry.getValue();
                if(cachedDocument != null && cachedDocument.documentRef.get() == null) {
                    removeList.add(entry.getKey());
                }
            }
            for(URN urn : removeList) {
                documents.put(urn, null);
            }
        }

        synchronized Set<URN> getDocumentUrns() {
            // Returns the live key set, so callers must hold this cache's lock while iterating, as
            // syncDocuments does.
            return documents.keySet();
        }

        synchronized FolderMonitor.CachedDocument getEntry(URN urn){
            return documents.get(urn);
        }

        synchronized AnnotatedPluginDocument getDocument(URN urn) {
            FolderMonitor.CachedDocument ref = getEntry(urn);
            return ref == null ? null : ref.getDocument();
        }

        synchronized void putDocument(AnnotatedPluginDocument document, Timestamp modified) {
            documents.put(document.getURN(), new FolderMonitor.CachedDocument(document, modified));
        }

        synchronized void removeDocument(URN urn) {
            documents.remove(urn);
        }

        synchronized boolean containsDocument(URN urn) {
            return documents.containsKey(urn);
        }

        /**
         * Adds a place holder for documents in a folder that don't have an {@link AnnotatedPluginDocument}.
         * This stops the FolderMonitor from treating these documents as removed.
         *
         * @param urn URN of the document to add 
         */
        synchronized void addPlaceholder(URN urn) {
             // Never replaces a real entry with a placeholder.
             if(!documents.containsKey(urn)) {
                 documents.put(urn, null);
             }
        }
    }

    /**
     * The soft reference lets the garbage collector drop documents under memory pressure;
     * clearStaleDocuments then turns such entries into placeholders.
     */
    private static class CachedDocument {
        final SoftReference<AnnotatedPluginDocument> documentRef;
        Timestamp modified;

        CachedDocument(AnnotatedPluginDocument document, Timestamp modified) {
            documentRef = new SoftReference<AnnotatedPluginDocument>(document);
            this.modified = modified;
        }

        Timestamp getModified() {
            return modified;
        }

        void setModified(Timestamp modified) {
            this.modified = modified;
        }

        AnnotatedPluginDocument getDocument() {
            return documentRef.get();
        }
    }
}
