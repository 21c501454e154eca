/*
 * Base for recurring background polls: subclasses supply the poll body and the first-run delay,
 * and start schedules it on the shared cloud executor. Each task has a node in the workspace's
 * polling debug tree, found by walking its path segments, and marks it SYNCING during a run and
 * SLEEPING between runs. stop cancels the schedule and marks the node STOPPED.
 */
package com.nordedex.plugins.cloud.workspace.polling;

import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.PollingDebugService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PollingTask {
    /**
     * Public and mutable; when false, start returns before scheduling anything.
     */
    public static boolean POLLING_ENABLED = true;
    public static final int DEFAULT_POLL_INTERVAL_SECONDS = 30;
    private ScheduledFuture<?> scheduledPoll;
    protected final CloudWorkspace workspace;
    protected final int pollIntervalSeconds;
    private final String[] pathSegments;

    public PollingTask(CloudWorkspace workspace, int pollIntervalSeconds, String ... pathSegments) {
        this.workspace = workspace;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.pathSegments = pathSegments;
    }

    protected final void checkNotShutDown() {
        if (workspace.getSync().hasShutdownOrStartedShuttingDown()) {
            throw new IllegalStateException("This " + getClass().getName() + " is attempting to synchronize a service that has already been shut down.");
        }
    }

    /**
     * Walks from the workspace's root debug node through each path segment, creating nodes as
     * needed; with no segments the root node itself is returned.
     */
    protected PollingDebugService getPollingDebugService() {
        PollingDebugService service = workspace.getPollingDebugService();
        for(String pathSegment : pathSegments) {
            service = service.getOrCreateChild(pathSegment);
        }
        return service;
    }

    public void start() {
        if (!POLLING_ENABLED) {
            return;
        }
        PollingDebugService service = getPollingDebugService();
        GarbageCollectionNotifier.add(this, () -> {
            service.removeFromParent();
        });
        service.setPollState(PollingDebugService.PollState.SLEEPING);
        // getPollIntervalSeconds gives the delay before the first run and the field the gap after
        // each run; a CachedDocumentsPoller built with 30 first polls after 60 seconds, then 30
        // seconds after each run.
        scheduledPoll = CloudExecutors.scheduleWithFixedDelay(() -> {
            try {
                service.setPollState(PollingDebugService.PollState.SYNCING);
                poll();
            } catch (Exception e) {
                Logs.severe("Cloud: Poll failed with exception: " + StringUtilities.formatStackTrace(e));
            } finally {
                service.setPollState(PollingDebugService.PollState.SLEEPING);
            }
        }, getPollIntervalSeconds(), pollIntervalSeconds, TimeUnit.SECONDS);
    }

    protected abstract long getPollIntervalSeconds();

    public void stop() {
        if (scheduledPoll != null) {
            // false lets a poll already running finish; scheduledPoll stays null if start never
            // ran or polling was disabled.
            scheduledPoll.cancel(false);
        }
        getPollingDebugService().setPollState(PollingDebugService.PollState.STOPPED);
    }

    protected abstract void poll() throws Exception;

}
