package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Base class for a background workspace sync task that runs on a repeating schedule.
 */
public abstract class PeriodicSyncTask {

    public static boolean enabled = true;

    // The time between each poll when the user is inactive
    public static final int SLOW_INTERVAL_SECONDS = 60 * 60;
    // Used when the user is active and the last poll found nothing to update
    public static final int MEDIUM_INTERVAL_SECONDS = 15 * 60;
    // Fast intervals sync more regularly, used when the user is active in the UI
    public static final int FAST_INTERVAL_SECONDS = 60;

    protected final CloudWorkspace context;
    protected int intervalSeconds;
    private ScheduledFuture<?> scheduledPoll;
    private Consumer<UiActivityMonitor.UserActivityState> activityListener;

    /**
     * @param context The workspace context this task syncs items for
     */
    public PeriodicSyncTask(CloudWorkspace context) {
        this.context = context;
        this.intervalSeconds = FAST_INTERVAL_SECONDS;
    }

    protected final void checkNotShutDown() {
        if (context.getRootService().hasShutdownOrStartedShuttingDown()) {
            throw new IllegalStateException("This " + getClass().getName() + " is attempting to synchronize a service that has already been shut down.");
        }
    }

    /**
     * Determines interval based on user activity and whether the last poll updated anything
     *
     * @param nothingUpdated Whether the last poll found nothing to update
     * @return Seconds to wait until the next poll
     */
    public int computeInterval(boolean nothingUpdated) {
        return computeIntervalFor(nothingUpdated, context.getActivityMonitor());
    }

    /**
     * Inactivity wins over the update result: an inactive user always gets the hourly interval.
     */
    int computeIntervalFor(boolean nothingUpdated, UiActivityMonitor monitor) {
        if (!monitor.isActive()) {
            return SLOW_INTERVAL_SECONDS;
        }
        return nothingUpdated ? MEDIUM_INTERVAL_SECONDS : FAST_INTERVAL_SECONDS;
    }

    /**
     * Starts the synchronization. The first poll runs after {@link #getPollIntervalSeconds()} seconds.
     * Will do nothing if cloud sync integration has been disabled.
     */
    public void start() {
        if (!enabled) {
            return;
        }
        if (activityListener == null) {
            // On UI activity, cancel the pending slow poll and trigger an immediate fast poll
            activityListener = state -> {
                if (state == UiActivityMonitor.UserActivityState.ACTIVE) {
                    // Called on the monitor's background thread; resumeFastSyncing is synchronized
                    // against changeInterval and stop.
                    resumeFastSyncing();
                }
            };
            // Registered only once per start/stop cycle so repeated start() calls do not add
            // duplicate listeners.
            context.getActivityMonitor().addListener(activityListener);
        }
        schedule(getPollIntervalSeconds());
    }

    private void schedule(long delay) {
        // The initial delay and the repeat period differ: the period is the current
        // intervalSeconds, captured when scheduled.
        scheduledPoll = CloudThreadUtilities.scheduleRepeating(
                () -> {
                    try {
                        poll();
                    } catch (Exception e) {
                        Logs.severe("Cloud: Poll failed with exception: " + StringUtilities.formatStackTrace(e));
                    }
                },
                delay,
                intervalSeconds,
                TimeUnit.SECONDS
        );
    }

    synchronized void resumeFastSyncing() {
        if (scheduledPoll == null || scheduledPoll.isCancelled()) {
            return;
        }
        // Any faster interval is left alone so an immediate poll is only forced after an hourly
        // wait.
        if (intervalSeconds != SLOW_INTERVAL_SECONDS) {
            // Only resume when currently syncing at the slow rate
            return;
        }
        Logs.info("Cloud: User became active, resuming fast syncing for " + this.getClass().getSimpleName());
        intervalSeconds = FAST_INTERVAL_SECONDS;
        scheduledPoll.cancel(false);
        // Zero delay makes the first poll run immediately at the fast rate.
        schedule(0);
    }

    synchronized void setIntervalSeconds(int seconds) {
        intervalSeconds = seconds;
        // Unlike changeInterval, this reschedules without cancelling the existing poll.
        schedule(seconds);
    }

    protected abstract long getPollIntervalSeconds();

    /**
     * Stops the syncing and unregisters the activity listener.
     *
     * The syncing can be reactivated by calling {@link #start()} again. It is safe to call this multiple times.
     */
    public synchronized void stop() {
        if (scheduledPoll != null) {
            // The future is kept, so later changeInterval and resumeFastSyncing calls see it
            // cancelled and do nothing.
            scheduledPoll.cancel(false);
        }
        if (activityListener != null) {
            context.getActivityMonitor().removeListener(activityListener);
            activityListener = null;
        }
    }

    /**
     * Changes the syncing interval to {@code intervalSeconds} seconds and reschedules the polling.
     * Does nothing if syncing is not running or the interval is unchanged.
     *
     * @param intervalSeconds The active time between each poll (in seconds)
     */
    protected synchronized void changeInterval(int intervalSeconds) {
        if (scheduledPoll == null || scheduledPoll.isCancelled()) {
            return;
        }
        if (this.intervalSeconds == intervalSeconds) {
            // No change in interval, no need to do anything
            return;
        }
        Logs.info("Cloud: Changing syncing interval for " + this.getClass().getSimpleName() + " to " + intervalSeconds + " seconds");
        this.intervalSeconds = intervalSeconds;
        scheduledPoll.cancel(false);
        // Restarts with the task's own first delay, so the new period only applies after that
        // delay.
        schedule(getPollIntervalSeconds());
    }

    /**
     * The actual syncing job
     */
    protected abstract void poll() throws Exception;
}
