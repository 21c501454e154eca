/*
 * Runs retrieval tasks one at a time, in the order they were submitted, on a single background
 * thread until one of them answers ABORT.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SerialExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    class AbortTask implements Runnable {
        private final RetrieveTask task;

        AbortTask(RetrieveTask task) {
            this.task = task;
        }

        public void run() {
            if (task.perform() == RetrieveDocumentMethod.Action.ABORT) {
                // Tasks already queued still run after shutdown(), but any later enqueue call
                // throws RejectedExecutionException.
                executor.shutdown(); // accept no further tasks
            }
        }
    }

    void enqueue(RetrieveTask task) {
        executor.submit(new AbortTask(task));
    }
}
