/*
 * Base for jobs that run poll repeatedly on a shared scheduler. start hands the scheduler a
 * wrapper that catches and logs any exception from poll, so a failed run is reported instead of
 * thrown. Subclasses supply poll and getPeriod, which is passed to the scheduler together with
 * periodSeconds.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PollingTask {

    /**
     * Static switch shared by every subclass; while false, start schedules nothing.
     */
    public static boolean enabled = true;
    public static final int DEFAULT_PERIOD_SECONDS = 60;

    private ScheduledFuture<?> future;

    protected final CloudWorkspaceManager workspace;
    protected final int periodSeconds;

    public PollingTask(CloudWorkspaceManager workspace, int periodSeconds) {
        this.workspace = workspace;
        this.periodSeconds = periodSeconds;
    }

    /**
     * Throws IllegalStateException once the workspace service has begun shutting down.
     */
    protected final void checkNotShutdown() {
        if (workspace.getService().hasShutdownOrStartedShuttingDown()) {
            throw new IllegalStateException("This " + getClass().getName() + " is attempting to synchronize a service that has already been shut down.");
        }
    }

    /**
     * Start polling at the specified interval.
     */
    public void start() {
        if (!enabled) {
            return;
        }
        future = CloudThreadUtilities.scheduleRepeating(() -> {
            try {
                poll();
            } catch (Exception e) {
                Logs.severe("Cloud: Poll failed with exception: " + StringUtilities.formatStackTrace(e));
            }
        }, getPeriod(), periodSeconds, TimeUnit.SECONDS);
    }

    protected abstract long getPeriod();

    public void stop() {
        if (future != null) {
            // Passing false lets a run already in progress finish; calling stop before start does
            // nothing.
            future.cancel(false);
        }
    }

    protected abstract void poll() throws Exception;
}
