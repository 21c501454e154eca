package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A repository of sync jobs for a workspace, which are started and stopped together.
 *
 * @see CloudWorkspaceManager
 */
public final class SyncManager {

    /**
     * Default tasks are built in the constructor but only run once startDefaultSyncs is called.
     */
    private final ItemSyncTask itemSync;
    private final WorkspaceRequestPoller requestSync;
    private final List<PollingTask> tasks = Collections.synchronizedList(new ArrayList<>());

    public SyncManager(CloudWorkspaceManager workspace) {
        itemSync = new ItemSyncTask(workspace, PollingTask.DEFAULT_PERIOD_SECONDS);
        requestSync = new WorkspaceRequestPoller(workspace, PollingTask.DEFAULT_PERIOD_SECONDS);
    }

    /**
     * Adds the specified task to the list of running syncs and starts it.
     *
     * @param task Task to start
     */
    public void startSync(PollingTask task) {
        // The task is added to the list before it starts, so a concurrent stopAll can reach it.
        synchronized (tasks) {
            tasks.add(task);
        }
        Logs.info("Starting syncing for " + task);
        task.start();
    }

    /**
     * Starts the default syncs of a workspace.
     */
    public void startDefaultSyncs() {
        startSync(itemSync);
        startSync(requestSync);
    }

    /**
     * Stops all running syncs.
     */
    public void stopAll() {
        // Iteration over a synchronized list must hold the list's lock to avoid concurrent
        // modification.
        synchronized (tasks) {
            tasks.forEach(PollingTask::stop);
        }
    }

    /**
     * The item is handed to the item sync task even if that task has not been started.
     */
    public void addItem(SyncItem sync) {
        itemSync.addItem(sync);
    }
}
