/*
 * Starts one background thread per writable database root and lets callers wait briefly for all of
 * them to finish. Each thread blocks until that root's search indexing completes. The constructor,
 * holding the shared lock, drops tracked threads whose root is no longer listed or that have
 * finished. It then starts a thread for each root not yet in the map. Each thread sets its
 * finished flag under the same lock, which `allIndexingFinished` takes while scanning the map.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class SearchIndexWatcher {

    /**
     * Maps each database root to the thread watching it; it is read and changed only while holding
     * lock.
     */
    private Map<WritableDatabaseService, IndexCheckThread> threads = new HashMap<WritableDatabaseService, IndexCheckThread>();

    SearchIndexWatcher() {
        synchronized (lock) {
            List<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();

            // Iterates over a copy of the entries so that removing from the map inside the loop
            // does not disturb the iteration.
            for (Map.Entry<WritableDatabaseService, IndexCheckThread> threadEntry : new HashSet<Map.Entry<WritableDatabaseService, IndexCheckThread>>(threads.entrySet())) {
                boolean remove = !roots.contains(threadEntry.getKey());
                remove |= threadEntry.getValue().finished;

                if(remove) {
                    threads.remove(threadEntry.getKey());
                }
            }

            for (WritableDatabaseService root : roots) {
                if(!threads.containsKey(root)) {
                    IndexCheckThread thread = new IndexCheckThread(root);
                    thread.start();
                    threads.put(root, thread);
                }
            }
        }
    }

    private class IndexCheckThread extends Thread {
        private final WritableDatabaseService service;
        /**
         * Written by the watcher thread and read by `allIndexingFinished`, both under lock, so
         * readers see the update.
         */
        private boolean finished = false;

        IndexCheckThread(WritableDatabaseService service) {
            super("Checking for finished search index on " + service.getFolderName());
            this.service = service;
        }
        @Override
        public void run() {
            // Blocks this thread until the service reports that search indexing is complete.
            service.waitForSearchIndexingToComplete(true);
            synchronized (lock) {
                finished = true;
            }
        }
    }

    private final Object lock = new Object();

    private boolean allIndexingFinished() {
        synchronized (lock) {
            for (IndexCheckThread thread : threads.values()) {
                if(!thread.finished) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @return true if all roots are indexed
     */
    boolean waitForSearchIndexing() {
        // Sleeps at most four times (cycles 0 through 3) of 200 ms each, so it waits about 800 ms
        // before giving up, and returns earlier once every thread is finished.
        int indexingCheckCycles = 0;
        int numberOfCycles = 3;
        while(indexingCheckCycles <= numberOfCycles && !allIndexingFinished()) {
            ThreadUtilities.sleep(200);
            indexingCheckCycles++;
        }
        // Checked again after the loop, so a false result means at least one root was still
        // indexing when the wait ran out.
        return allIndexingFinished();
    }
}
