package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of whether the writable databases are still being indexed for searching.
 *
 */
class SearchIndexMonitor {
    /**
     * Holds one waiter per database root; finished entries and roots no longer present are dropped
     * on each new monitor.
     */
    private Map<WritableDatabaseService, IndexingWaiter> threadsByService = new HashMap<WritableDatabaseService, IndexingWaiter>();

    /** Constructor checks for writable databases in the local geneious that are not being monitored and monitors all of them
     * to check if the search index is still being built.*/
    SearchIndexMonitor() {
        // The lock field is declared below, but instance field initializers run before the
        // constructor body, so it is set by now.
        synchronized (lock) {
            List<WritableDatabaseService> databaseServiceRoots = PluginUtilities.getWritableDatabaseServiceRoots();

            for (Map.Entry<WritableDatabaseService, IndexingWaiter> set : new HashSet<Map.Entry<WritableDatabaseService, IndexingWaiter>>(threadsByService.entrySet())) {
                boolean notInList = !databaseServiceRoots.contains(set.getKey());
                boolean hasFinished = set.getValue().finished;
                if(notInList || hasFinished) {
                    threadsByService.remove(set.getKey());
                }
            }
            for(WritableDatabaseService service : databaseServiceRoots) {
                if(!threadsByService.containsKey(service)) {
                    IndexingWaiter thread = new IndexingWaiter(service);
                    thread.start();
                    threadsByService.put(service, thread);
                }
            }
        }
    }

    private class IndexingWaiter extends Thread {
        private final WritableDatabaseService service;
        private boolean finished = false;

        IndexingWaiter(WritableDatabaseService service) {
            super("Checking for finished search index on " + service.getFolderName());
            this.service = service;
        }

        public void run() {
            service.waitForSearchIndexingToComplete(true);
            // The finished flag is written and read only under the lock, so other threads see it.
            synchronized (lock) {
                finished = true;
            }
        }
    }

    private final Object lock = new Object();

    private boolean allIndexingFinished() {
        synchronized (lock) {
            for (IndexingWaiter indexingWaiter : threadsByService.values()) {
                if (!indexingWaiter.finished) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Waits briefly for the search indexing to finish and returns whether all of it has finished */
    boolean waitForIndexing() {
        // Checks four times with 200 ms sleeps in between, then once more, so the wait is about
        // 800 ms at most.
        for (int i = 0; i <= 3; i++) {
            if (allIndexingFinished()) {
                return true;
            }
            ThreadUtilities.sleep(200);
        }
        return allIndexingFinished();
    }
}
