/*
 * Owns the three standard sync tasks of a workspace and starts them together. It stops every task
 * it has started, including extra ones passed to startTask.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SyncManager {
    private final PollItemSync pollItemSync;
    private final PagedFetchSync pagedSync;
    private final FavoriteSync favoriteSync;

    /** List of all started sync tasks */
    private final List<PeriodicSyncTask> syncTasks = Collections.synchronizedList(new ArrayList<>());

    public SyncManager(CloudWorkspace workspace) {
        // Throws IllegalStateException if the workspace is already shutting down, because
        // PollItemSync checks that on construction.
        this.pollItemSync = new PollItemSync(workspace);
        this.pagedSync = new PagedFetchSync(workspace);
        this.favoriteSync = new FavoriteSync(workspace);
    }

    public void startTask(PeriodicSyncTask task) {
        synchronized (syncTasks) {
            // Recorded before starting so that stopAll reaches the task.
            syncTasks.add(task);
        }
        Logs.info("Starting syncing for " + task);
        task.start();
    }

    public void startAll() {
        startTask(pollItemSync);
        startTask(pagedSync);
        startTask(favoriteSync);
    }

    public void stopAll() {
        synchronized (syncTasks) {
            syncTasks.forEach(PeriodicSyncTask::stop);
        }
    }

    public void addPollItem(PollItem pollItem) {
        // Items may be added before or after startAll, and the next poll picks them up.
        pollItemSync.addPollItem(pollItem);
    }
}
