/*
 * Caches per-folder document totals and a second, derived count, filling misses on a background
 * thread. Callers record in pendingFetches which folders need counts. isFetching allows only one
 * fetch thread at a time; that thread takes and clears everything queued, runs the database
 * counts, stores the results and refreshes the label of each requested folder's service. Ids
 * queued after the running thread took its copy stay queued until a later miss starts a new
 * thread.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages document counts, fetching them asynchronously and providing caching.
 */
public class DocumentCountCache {

    private ServerDatabaseService service;
    private final AtomicBoolean isFetching = new AtomicBoolean(false);

    private final Map<Integer, Boolean> pendingFetches = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private final ConnectionPool connectionPool;

    private final Map<Integer,Integer> documentCounts = new HashMap<Integer,Integer>();
    private final Map<Integer,Integer> unreadCounts = new HashMap<Integer, Integer>();


    DocumentCountCache(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    void setService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * When includeReadDocuments is true the unreadCounts map is read, otherwise documentCounts.
     * Without wait the fetch runs in the background, so this can return null until it finishes.
     */
    Integer getDocumentCount(final int folderId, final boolean includeReadDocuments,final boolean wait){

        if((!includeReadDocuments && documentCounts.get(folderId) == null) || (includeReadDocuments && unreadCounts.get(folderId) == null)) {
            fetchCounts(folderId, includeReadDocuments, wait);
        }

        return includeReadDocuments ? unreadCounts.get(folderId) : documentCounts.get(folderId);
    }

    /**
     * Storing null has the same effect as a missing key: the next getDocumentCount for the folder
     * refetches.
     */
    synchronized void clearCount(int folderId) {
        documentCounts.put(folderId, null);
        unreadCounts.put(folderId, null);
    }

    synchronized void clearUnreadCount(int folderId) {
        unreadCounts.put(folderId, null);
    }

    private void fetchCounts(final int folderId, boolean includeReadDocuments, boolean wait) {  
        pendingFetches.put(folderId, includeReadDocuments);

        // When a fetch thread is already running, this returns at once even if wait is set,
        // leaving the request in pendingFetches.
        if(isFetching.getAndSet(true)) {
            return;
        }

        Thread fetchThread = new Thread("Retrieving document count"){
            @Override
            public void run() {
                final Map<Integer,Boolean> includeDocumentsCopy;
                // pendingFetches is a synchronized map, which locks on itself, so copying and
                // clearing under that lock cannot interleave with a concurrent put.
                synchronized (pendingFetches) {
                    includeDocumentsCopy = new HashMap<Integer,Boolean>(pendingFetches);
                    pendingFetches.clear();
                }


                // Totals are queried only for folders without a cached total, and the second count
                // only for folders whose flag is true.
                Set<Integer> cachedVisibleCountNeeded = new HashSet<Integer>();
                for (Integer id : includeDocumentsCopy.keySet()) {
                    if(documentCounts.get(id) == null) {
                        cachedVisibleCountNeeded.add(id);
                    }
                }

                List<Integer> unreadFolders = new ArrayList<Integer>();
                for (Map.Entry<Integer, Boolean> entry : includeDocumentsCopy.entrySet()) {
                    if(entry.getValue()) {
                        unreadFolders.add(entry.getKey());
                    }
                }

                try {

                    Map<Integer,Integer> visibleCounts = DatabaseFolder.countVisibleDocuments(connectionPool, cachedVisibleCountNeeded);
                    Map<Integer,Integer> unreadCountsById = DatabaseFolder.countUnreadDocuments(connectionPool, unreadFolders);

                    synchronized (this) {
                        documentCounts.putAll(visibleCounts);
                        Set<Integer> availableFolders = new HashSet<Integer>();
                        for (Integer id : unreadCountsById.keySet()) {
                            // Every folder in the second query's result needs a total before the
                            // subtraction below, so missing totals are fetched here.
                            if(!(documentCounts.get(id) != null)){
                                 availableFolders.add(id);
                            }
                        }
                        Map<Integer, Integer> visibleCountsForUnread = DatabaseFolder.countVisibleDocuments(connectionPool, availableFolders);

                        documentCounts.putAll(visibleCountsForUnread);

                        for (Map.Entry<Integer, Integer> entry : unreadCountsById.entrySet()) {
                            Integer key = entry.getKey();
                            // The stored value is the folder's total minus the value from
                            // countUnreadDocuments; for example, a total of 10 and a result of 3
                            // stores 7.
                            unreadCounts.put(key, documentCounts.get(key) - entry.getValue());
                        }
                        for (Integer id : includeDocumentsCopy.keySet()) {
                            ServiceNode node = service.getServiceForFolder(id);
                            if(node instanceof ServerDatabaseService) {
                                ((ServerDatabaseService)node).refreshLabel();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

               // Reset after success or a caught SQLException, so the next miss can start a new
               // thread.
               isFetching.set(false);
            }
        };                     
        fetchThread.start();

        if(wait) {
            try {
                fetchThread.join();
            } catch (InterruptedException e) {
                //interrupted, rats
            }
        }
    }
}
