/*
 * Caches per-folder document totals and subset counts, where a stored subset count is the total
 * minus the value the fetcher returns for the subset filter. A miss queues the folder in pending
 * and starts one background thread, which drains pending, queries the fetcher, fills both maps
 * under the cache's lock and asks each fetched folder's initialized service to refresh its count.
 * While a fetch runs, further requests only queue and return at once, even when asked to wait; the
 * next fetch that starts picks them up.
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

    private final Map<Integer, Integer> documentCounts;
    private final Map<Integer, Integer> subsetCounts;
    /**
     * Folders waiting for the next fetch, mapped to whether their subset count is wanted; a later
     * request for the same folder replaces the flag.
     */
    private final Map<Integer, Boolean> pending;
    /**
     * True while a fetch thread runs, so at most one runs at a time.
     */
    private final AtomicBoolean retrieving;
    private final DocumentCountFetcher fetcher;
    private ServerDatabaseService service;
    private ServerDatabaseOptions options;
    
    DocumentCountCache(DocumentCountFetcher fetcher, ServerDatabaseOptions options) {
        this.retrieving = new AtomicBoolean(false);
        this.pending = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
        this.fetcher = fetcher;
        this.documentCounts = new HashMap<Integer, Integer>();
        this.subsetCounts = new HashMap<Integer, Integer>();
        this.options = options;
    }

    void setService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * Returns null when the count is not cached and the fetch either runs in the background or was
     * queued behind one already running.
     */
    Integer getCount(int index, boolean shouldSubtractSubset, boolean shouldWaitForCount) {
        if ((!shouldSubtractSubset && documentCounts.get(index) == null) || (shouldSubtractSubset && subsetCounts.get(index) == null)) {
            fetchCounts(Collections.singletonList(index), shouldSubtractSubset, shouldWaitForCount);
        }
        return shouldSubtractSubset ? subsetCounts.get(index) : documentCounts.get(index);
    }

    void requestCounts(List<Integer> folders) {
        fetchCounts(folders, true, true);
    }

    /**
     * Stores null rather than removing the entry; getCount and the fetch treat null the same as
     * missing.
     */
    synchronized void invalidate(int folderId) {
        documentCounts.put(folderId, null);
        subsetCounts.put(folderId, null);
    }

    /**
     * Only cached counts are shifted; uncached ones stay missing until fetched.
     */
    synchronized void adjustCount(int documentFolder, int documentDelta, int subsetDelta) {
        Integer documentCount = documentCounts.get(documentFolder);
        if (documentCount != null) {
            documentCounts.put(documentFolder, documentCount + documentDelta);
        }
        Integer subsetCount = subsetCounts.get(documentFolder);
        if (subsetCount != null) {
            subsetCounts.put(documentFolder, subsetCount + subsetDelta);
        }
    }

    synchronized void invalidateSubset(int folder) {
        subsetCounts.put(folder, null);
    }

    private void fetchCounts(List<Integer> foldersToFetch, boolean shouldGetForSubset, boolean shouldWaitForCount) {
        for(Integer folder : foldersToFetch) {
            pending.put(folder, shouldGetForSubset);
        }
        if(retrieving.getAndSet(true)) {
            return;
        }
        Thread thread = new Thread("Retrieving document count") {
            @Override
            public void run() {
                Map<Integer, Boolean> folders;
                synchronized (pending) {
                    // Takes a snapshot and clears pending under its lock, so requests made
                    // meanwhile go to the next fetch.
                    folders = new HashMap<Integer, Boolean>(pending);
                    pending.clear();
                }
                Set<Integer> documentCountfolders = new HashSet<Integer>();
                for (Integer integer : folders.keySet()) {
                    // Totals are fetched only for folders with no cached total.
                    if(documentCounts.get(integer) == null) {
                        documentCountfolders.add(integer);
                    }
                }

                List<Integer> subsetFolders = new ArrayList<Integer>();
                for (Map.Entry<Integer, Boolean> entry : folders.entrySet()) {
                    if(entry.getValue()) {
                        subsetFolders.add(entry.getKey());
                    }
                }
                try {
                    Map<Integer, Integer> counts = fetcher.getDocumentCounts(documentCountfolders);
                    Map<Integer, Integer> subsetCounts = fetcher.getSubsetCounts(subsetFolders, options.getSubsetFilter());
                    synchronized (DocumentCountCache.this) {
                        documentCounts.putAll(counts);
                        Set<Integer> subfolders = new HashSet<Integer>();
                        for (Integer subsetFolder : subsetCounts.keySet()) {
                            // Subtracting needs a total, so folders with a subset count but no
                            // cached total get one fetched here. E.g. a total of 50 and a fetched
                            // subset value of 20 store 30.
                            if(documentCounts.get(subsetFolder) == null) {
                                subfolders.add(subsetFolder);
                            }
                        }
                        documentCounts.putAll(fetcher.getDocumentCounts(subfolders));
                        for (Map.Entry<Integer, Integer> countEntry : subsetCounts.entrySet()) {
                            Integer folderId = countEntry.getKey();
                            DocumentCountCache.this.subsetCounts.put(folderId, documentCounts.get(folderId) - countEntry.getValue());
                        }
                    }

                    // Let the services of the fetched folders pick up their new counts
                    for (Integer integer : folders.keySet()) {
                        DatabaseObject object = service.getDatabaseObject(integer);
                        if(object instanceof ServerDatabaseService) {
                            ServerDatabaseService serviceStateful = (ServerDatabaseService) object;
                            if (serviceStateful.isInitialized()) {
                                ((ServerDatabaseService) object).refreshDocumentCount();
                            }
                        }
                    }
                } 
                catch (DatabaseServiceException ex) {
                    // On failure nothing more is cached, the stack trace is printed, and
                    // retrieving is still reset below.
                    ex.printStackTrace();
                }
                retrieving.set(false);
            }
        };
        thread.start();
        // Only the caller that started the thread can wait for it.
        if (shouldWaitForCount) {
            try {
                thread.join();
            } catch (InterruptedException ignore) { }
        }
    }
}
