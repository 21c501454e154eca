/*
 * Owns the two document pollers of one workspace, starting them together and stopping every task
 * it has started; callers can also register poll items on the documents poller.
 */
package com.nordedex.plugins.cloud.workspace.polling;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PollingManager {
    private final DocumentsPoller documentsPoller;
    private final CachedDocumentsPoller cachedDocumentsPoller;
    /**
     * Records every task passed to startPolling, including ones from outside this class, so
     * stopAll can stop them.
     */
    private final List<PollingTask> activePollers = Collections.synchronizedList(new ArrayList<>());

    public PollingManager(CloudWorkspace workspace) {
        documentsPoller = new DocumentsPoller(workspace, PollingTask.DEFAULT_POLL_INTERVAL_SECONDS);
        cachedDocumentsPoller = new CachedDocumentsPoller(workspace, PollingTask.DEFAULT_POLL_INTERVAL_SECONDS);
    }


    public void startPolling(PollingTask task) {
        synchronized (activePollers) {
            activePollers.add(task);
        }
        Logs.info("Starting polling for " + task);
        task.start();
    }

    public void startAll() {
        startPolling(documentsPoller);
        startPolling(cachedDocumentsPoller);
    }

    public void stopAll() {
        synchronized (activePollers) {
            // Holds the list lock while stopping so no task is added midway; a task that never
            // scheduled anything is only marked STOPPED.
            activePollers.forEach(PollingTask::stop);
        }
    }

    public void addDocumentPollItem(PollItem item) {
        documentsPoller.addPollItem(item);
    }
}
