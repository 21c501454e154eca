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

/**
 * Handles fetching of document counts from the DB for a folder.  Counts for whole folders and filtered (subset)
 * are fetched where necessary (when calling {@link #getCount(int, boolean, boolean)}).  Counts are cached so we don't
 * have to repeatedly fetch them.  Convenience methods are provided to adjust counts if the known number of records
 * in a folder changes.  Note that this often only adjusts counts for cached values.
 */
class DocumentCountCache {
    /**
     * True while a background fetch thread is running; at most one runs at a time.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Folder id mapped to whether filtered counts are also wanted; a later request for the same id
     * replaces the earlier flag.
     */
    private final Map<Integer, Boolean> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private final ServerDatabaseBackend dataSource;
    private final Map<Integer, Integer> totalCounts = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> filteredCounts = new HashMap<Integer, Integer>();
    private FolderPermissions session;
    private ServerDatabaseService service;

    DocumentCountCache(ServerDatabaseBackend dataSource, FolderPermissions session) {
        this.dataSource = dataSource;
        this.session = session;
    }

    void setService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * Gets the count of records in the specified folder.  If the count is not in the cache, it is fetched on a
     * background thread.
     * @param folderId The id of the folder you want the count for
     * @param filtered Whether you want the count for the subset of the folder that matches the search filters or the count
     *                 of records in the underlying folder (filters are ignored).
     * @param waitForCompletion If true and a fetch is started, waits for the fetching thread to finish before returning.
     * @return The number of records in the folder, possibly filtered. It may be null if the count has not been
     * fetched yet.
     */
    Integer getCount(int folderId, boolean filtered, boolean waitForCompletion) {
        if((!filtered && totalCounts.get(folderId) == null) || (filtered && filteredCounts.get(folderId) == null)) {
            fetchCounts(Collections.singletonList(folderId), filtered, waitForCompletion);
        }
        return filtered ? filteredCounts.get(folderId) : totalCounts.get(folderId);
    }

    /**
     * Fetches total and filtered document counts for the specified folders from the database and waits for the
     * fetch to finish.
     * @param folderIds The folders to fetch counts for
     */
    void loadCounts(List<Integer> folderIds) {
        fetchCounts(folderIds, true, true);
    }

    /**
     * Causes the cache to "forget" any document counts it had for the specified folder.  The next time these counts are
     * requested they will be fetched from the database
     * @param folderId The folder whose counts are cleared
     */
    synchronized void clearCounts(int folderId) {
        // Storing null is the same as having no entry, since both read back as "not cached".
        totalCounts.put(folderId, null);
        filteredCounts.put(folderId, null);
    }

    /**
     * Only cached counts are adjusted; a folder with no cached count is left to be fetched later.
     */
    synchronized void adjustCounts(int folderId, int totalAdjustment, int filteredAdjustment) {
        Integer current = totalCounts.get(folderId);
        if(current != null) {
            totalCounts.put(folderId, current + totalAdjustment);
        }
        current = filteredCounts.get(folderId);
        if(current != null) {
            filteredCounts.put(folderId, current + filteredAdjustment);
        }
    }

    synchronized void clearFilteredCount(int folderId) {
        filteredCounts.put(folderId, null);
    }

    /**
     * Retrieves totals on a background thread and updates them in the maps.
     *
     * @param folderIds               folder contents ids which we want to get totals for.
     * @param getTotalAndFilteredCount whether the filtered counts are fetched as well
     * @param waitForCompletion       whether to wait for the fetching thread to finish
     */
    private void fetchCounts(List<Integer> folderIds, boolean getTotalAndFilteredCount, boolean waitForCompletion) {
        for (Integer id : folderIds) {
            pendingRequests.put(id, getTotalAndFilteredCount);
        }
        // If a fetch is already running, the request stays queued for a later fetch; a caller
        // waiting for completion returns without waiting.
        if(fetching.getAndSet(true)) {
            return;
        }
        Thread t = new Thread("Retrieving document count") {
            @Override
            public void run() {
                final Map<Integer, Boolean> requests;
                synchronized(pendingRequests) {
                    // Requests are copied and cleared under the map's lock so none added meanwhile
                    // are lost or handled twice.
                    requests = new HashMap<Integer, Boolean>(pendingRequests);
                    pendingRequests.clear();
                }
                Set<Integer> toFetch = new HashSet<Integer>();
                for(Integer id : requests.keySet()) {
                    // Total counts already in the cache are not fetched again.
                    if(totalCounts.get(id) == null) {
                        toFetch.add(id);
                    }
                }
                final List<Integer> toFetchFiltered = new ArrayList<Integer>();
                for(Map.Entry<Integer, Boolean> entry : requests.entrySet()) {
                    if(entry.getValue()) {
                        toFetchFiltered.add(entry.getKey());
                    }
                }

                try {
                    Map<Integer, Integer> retrievedCounts = dataSource.getParentIds(toFetch);

                    Map<Integer, Integer> filteredCountsMap = dataSource.getParentIdMap(toFetchFiltered, session.getUserId());

                    synchronized(DocumentCountCache.this) {
                        DocumentCountCache.this.totalCounts.putAll(retrievedCounts);

                        // Filtered counts are worked out from totals, so any total still missing
                        // is fetched first.
                        Set<Integer> toFetchTotal = new HashSet<Integer>();
                        for(Integer id : filteredCountsMap.keySet()) {
                            if(DocumentCountCache.this.totalCounts.get(id) == null) {
                                toFetchTotal.add(id);
                            }
                        }
                        DocumentCountCache.this.totalCounts.putAll(dataSource.getParentIds(toFetchTotal));
                        for(Map.Entry<Integer, Integer> entry : filteredCountsMap.entrySet()) {
                            Integer id = entry.getKey();
                            // The filtered count is the total minus the map's value, e.g. total 50
                            // and value 8 gives 42.
                            filteredCounts.put(id, DocumentCountCache.this.totalCounts.get(id) - entry.getValue());
                        }
                    }


                    for(Integer id : requests.keySet()) {
                        ServerFolderNode folderNode = service.getFolderNode(id);
                        // Only nodes that are displayed are refreshed once new counts arrive.
                        if(folderNode instanceof ServerDatabaseService) {
                            ServerDatabaseService sds = (ServerDatabaseService)folderNode;
                            if(sds.isDisplayed()) {
                                sds.updateDisplay();
                            }
                        }
                    }

                } catch(DatabaseServiceException e) {
                    e.printStackTrace();
                }
                // Reset after a failure too, so later requests can start a new fetch.
                fetching.set(false);
            }
        };
        t.start();
        if(waitForCompletion) {
            try {
                // An interrupt just stops the wait; the count may still be null on return.
                t.join();
            } catch (InterruptedException e) {
                // doesn't mater
            }
        }
    }
}
