/*
 * Caches two counts per folder, a raw document count and an adjusted count, and fills missing
 * entries from the server on a background thread. getCount and requestCounts queue folder ids in
 * pendingRequests, and the refreshing flag lets only one fetch thread start at a time. That thread
 * drains the queue and writes results under the cache's own monitor, the same lock held by
 * resetCount, adjustCounts and clearAdjustedCount. It then refreshes the tree label of each
 * fetched folder through service, so setService must be called before a fetch completes.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class DocumentCountCache {
    private ServerDatabaseService service;
    private UserPermissions serviceInfo;

    //stops overlapping requests
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Folder ids waiting for a fetch, each mapped to whether an adjusted count is wanted; a later
     * request for the same id replaces the earlier flag.
     */
    private final Map<Integer,Boolean> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private final ServerDatabaseApi database;
    /**
     * A key mapped to null counts as missing here and in adjustedCounts, so getCount fetches it
     * again.
     */
    private final Map<Integer,Integer> documentCounts = new HashMap<Integer,Integer>();
    /**
     * Each value is the raw count minus what countByIds returned for that folder, e.g. a raw count
     * of 10 and a returned 3 are stored as 7.
     */
    private final Map<Integer, Integer>adjustedCounts = new HashMap<Integer, Integer>();

    DocumentCountCache(ServerDatabaseApi database, UserPermissions serviceInfo) {
        this.database = database;
        this.serviceInfo = serviceInfo;
    }

    void setService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * With allowFetches false the fetch runs in the background and this returns whatever is cached
     * now, possibly null. The result can also be null when another fetch was already running,
     * because fetchCounts then returns without waiting.
     */
    Integer getCount(int folderId, boolean adjusted, boolean allowFetches) {
        if((!adjusted && documentCounts.get(folderId) == null) ||
                adjusted && adjustedCounts.get(folderId) == null) {
            fetchCounts(Collections.singletonList(folderId), adjusted, allowFetches);
        }
        return adjusted ? adjustedCounts.get(folderId) : documentCounts.get(folderId);
    }

    /**
     * Batched request for multiple counts
     */
    void requestCounts(List<Integer> idsToInspect) {
        // Every id is queued with the adjusted flag, and the run also loads any raw count that is
        // missing.
        fetchCounts(idsToInspect, true, true);
    }

    synchronized void resetCount(int id) {
        // Storing null rather than removing means the next getCount refetches both counts.
        documentCounts.put(id, null);
        adjustedCounts.put(id, null);
    }

    /**
     *
     * @param id folder id
     * @param unadjusted amount changed on the raw, unadjusted count
     * @param adjusted amount changed on the adjusted count, can be 0
     */
    synchronized void adjustCounts(int id, int unadjusted, int adjusted) {
        // Only counts already cached are shifted; a missing or reset count stays missing and is
        // fetched whole next time.
        Integer entry = documentCounts.get(id);
        if(entry != null) {
            documentCounts.put(id, entry + unadjusted);
        }
        entry = adjustedCounts.get(id);
        if(entry != null) {
            adjustedCounts.put(id, entry + adjusted);
        }
    }

    synchronized void clearAdjustedCount(int folderId) {
        adjustedCounts.put(folderId, null);
    }

    private void fetchCounts(List<Integer> ids, boolean adjusted, boolean allowFetches) {
        for(Integer id : ids) {
            pendingRequests.put(id, adjusted);
        }
        // When a fetch is already running, the ids stay queued for whichever thread next drains
        // the map.
        if(refreshing.getAndSet(true)) {
            return;
        }

        Thread remote = new Thread("Retrieving document count") {
            @Override
            public void run() {
                Map<Integer,Boolean> copy = null;
                // Copy and clear happen under the map's own lock, so an id added at the same time
                // either lands in this batch or stays for the next.
                synchronized(pendingRequests) {
                    copy = new HashMap<Integer,Boolean>(pendingRequests);
                    pendingRequests.clear();
                }
                Set<Integer> needDocumentCounts = new HashSet<Integer>();
                for(Integer copyId : copy.keySet()) {
                    if(documentCounts.get(copyId) == null) {
                        needDocumentCounts.add(copyId);
                    }
                }
                List<Integer> needAdjusted = new ArrayList<Integer>();
                for(Map.Entry<Integer,Boolean> entry : copy.entrySet()) {
                    if(entry.getValue()) {
                        needAdjusted.add(entry.getKey());
                    }
                }
                try {
                    Map<Integer, Integer> remoteDocumentCount = database.mapIds(needDocumentCounts);
                    Map<Integer, Integer> remoteAdjustedCount = database.countByIds(needAdjusted, serviceInfo.getUserId());
                    synchronized(DocumentCountCache.this) {
                        documentCounts.putAll(remoteDocumentCount);
                        Set<Integer> helper = new HashSet<Integer>();
                        //ensure all the adjusted are covered
                        for(Integer adjusted : remoteAdjustedCount.keySet()) {
                            if(documentCounts.get(adjusted) == null) {
                                helper.add(adjusted);
                            }
                        }
                        documentCounts.putAll(database.mapIds(helper));
                        for(Map.Entry<Integer,Integer> entry : remoteAdjustedCount.entrySet()) {
                            Integer id = entry.getKey();
                            adjustedCounts.put(id, documentCounts.get(id) - entry.getValue());
                        }
                    }
                    //refresh the tree labels since we now have info about the relevant folders
                    for(Integer id : copy.keySet()){
                        ServerDatabaseInfo relevant = service.findServiceByIdCached(id);
                        if(relevant instanceof ServerDatabaseService) {
                            ServerDatabaseService casted = (ServerDatabaseService)relevant;
                            //if retrieve has not been called we do not need to worry about updating tree label
                            if(casted.isInitialized()) {
                                casted.refreshServiceTreeLabel();
                            }
                        }
                    }
                } catch (DatabaseServiceException e) {
                    //the result is simply not cached
                    e.printStackTrace();
                }
                // Clearing the flag lets the next fetchCounts start a new thread.
                refreshing.set(false);
            }
        };

        remote.start();
        // Joining means getCount reads the stored values only after the thread has written them.
        if(allowFetches) {
            try {
                remote.join();
            } catch (InterruptedException e) {
            }
        }
    }
}
