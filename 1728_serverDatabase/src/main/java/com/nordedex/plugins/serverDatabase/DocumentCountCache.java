/*
 * Caches per-folder document counts and child counts, and loads missing ones on a background
 * thread. Requests that arrive are collected in pendingLoads and tagged with whether a child count
 * is wanted. The loading flag lets only one loader thread run at a time, and that thread drains
 * the pending map in one snapshot. After a successful load, the thread refreshes any affected
 * ServerDatabaseService through serviceRef, so setServiceRef must be called before the first load
 * finishes. All three count maps are written while holding the cache's monitor.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class DocumentCountCache {

    private ServerDatabaseService serviceRef;
    private SessionContext account;
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * The Boolean is true when a child count was requested. A later request for the same folder
     * overwrites the earlier flag.
     */
    private final Map<Integer, Boolean> pendingLoads = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private final DatabaseAccessor accessor;
    /**
     * A null value means unknown, either never loaded or invalidated, and is treated the same as
     * an absent key.
     */
    private final Map<Integer, Integer> documentCounts = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> childCounts = new HashMap<Integer, Integer>();

    DocumentCountCache(DatabaseAccessor accessor, SessionContext account) {
        this.accessor = accessor;
        this.account = account;
    }

    void setServiceRef(ServerDatabaseService service) {
        this.serviceRef = service;
    }

    /**
     * Without force, a missing count starts a background load and null is returned right away.
     * With force the caller waits for the thread, but if a load is already running, loadCounts
     * returns at once and the result can still be null.
     */
    Integer getCount(int folderId, boolean child, boolean force) {
        if((!child && documentCounts.get(folderId) == null)
                || (child && childCounts.get(folderId) == null)) {
            loadCounts(Collections.singletonList(folderId), child, force);
        }
        return child ? childCounts.get(folderId) : documentCounts.get(folderId);
    }

    void requestCounts(List<Integer> folderIds) {
        // Always asks for child counts and blocks until the started thread finishes.
        loadCounts(folderIds, true, true);
    }

    synchronized void invalidateCounts(int folderId) {
        // Storing null makes the next getCount reload the folder, exactly as if the key were
        // absent.
        documentCounts.put(folderId, null);
        childCounts.put(folderId, null);
    }

    /**
     * Only adjusts counts that are already known. For example, a count of 5 with a difference of
     * -2 becomes 3, while a null count stays null until it is reloaded.
     */
    synchronized void adjustCounts(int folderId, int documentCountDifference, int childCountDifference) {
        Integer documentCount = documentCounts.get(folderId);
        if (documentCount != null) {
            documentCounts.put(folderId, documentCount + documentCountDifference);
        }
        Integer childCount = childCounts.get(folderId);
        if(childCount != null) {
            childCounts.put(folderId, childCount + childCountDifference);
        }
    }

    synchronized void invalidateChildCount(int folderId) {
        childCounts.put(folderId, null);
    }

    private void loadCounts(List<Integer> folderIds, boolean child, boolean force) {
        for (Integer folderId : folderIds) {
            pendingLoads.put(folderId, child);
        }
        // If a loader is already running, these ids stay in pendingLoads. Ids added after that
        // thread took its snapshot wait for the thread started by a later call.
        if(loading.getAndSet(true)) {
            // we're already in the process of loading document counts
            return;
        }

        Thread thread = new Thread("Retrieving document count") {
            @Override
            public void run() {
                Map<Integer, Boolean> pending;
                // A synchronizedMap locks on itself, so this block makes the copy and the clear
                // atomic with respect to concurrent put calls.
                synchronized (pendingLoads) {
                    pending = new HashMap<Integer, Boolean>(pendingLoads);
                    pendingLoads.clear();
                }
                
                //first batch-get the document ids
                Set<Integer> docIdsToLoad = new HashSet<Integer>();
                // Document counts are fetched only for folders whose count is unknown. Child
                // counts are fetched for every folder flagged true.
                for(Integer id : pending.keySet()) {
                    if(documentCounts.get(id) == null) {
                        docIdsToLoad.add(id);
                    }
                }
                
                // collect the folders whose child counts were requested
                List<Integer> childIdsToLoad = new ArrayList<Integer>();
                for(Map.Entry<Integer, Boolean> entry : pending.entrySet()) {
                    if(entry.getValue()) {
                        childIdsToLoad.add(entry.getKey());
                    }
                }
                //load them all in one go
                try {
                    Map<Integer, Integer> loaded = accessor.getDocumentCounts(docIdsToLoad);
                    Map<Integer, Integer> loadedChildCounts = accessor.getChildCounts(childIdsToLoad, account.getSessionId());
                    // Results are merged under the same monitor as invalidateCounts and
                    // adjustCounts, so those calls cannot interleave with the merge.
                    synchronized (DocumentCountCache.this) {
                        documentCounts.putAll(loaded);
                        Set<Integer> childrenToLoad = new HashSet<Integer>();
                        for(Integer id : loadedChildCounts.keySet()) {
                            if(documentCounts.get(id) == null) {
                                childrenToLoad.add(id);
                            }
                        }
                        // Each child count is derived from the same folder's document count, so
                        // any missing document counts are fetched first.
                        documentCounts.putAll(accessor.getDocumentCounts(childrenToLoad));
                        for(Map.Entry<Integer, Integer> entry : loadedChildCounts.entrySet()) {
                            Integer id = entry.getKey();
                            // The stored child count is the document count minus the value
                            // returned by getChildCounts. For example, 10 minus 4 stores 6.
                            childCounts.put(id, documentCounts.get(id) - entry.getValue());
                        }
                    }
                    // Refreshes services for every pending folder, including those whose counts
                    // were already cached.
                    for(Integer id : pending.keySet()) {
                        GeneiousService service = serviceRef.getServiceForId(id);
                        if(service instanceof ServerDatabaseService) {
                            ServerDatabaseService childService = (ServerDatabaseService)service;
                            if(childService.needsRefresh()) {
                                childService.refresh();
                            }
                        }
                    }
                } catch (DatabaseServiceException e) {
                    //TODO: show error dialog?
                    e.printStackTrace();
                }
                // Clearing the flag lets the next loadCounts call start a new loader thread.
                loading.set(false);
            }
        };
        thread.start();
        // If the wait is interrupted, the method returns before the load has finished.
        if (force) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                //ignore
            }
        }
    }
}
