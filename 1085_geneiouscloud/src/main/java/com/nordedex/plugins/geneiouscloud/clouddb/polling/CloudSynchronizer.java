/*
 * Base for periodic pollers. Each instance owns one named thread that runs the subclass's sync
 * repeatedly, waiting a fixed delay after each run ends. Subclasses check the root service at the
 * start of sync and send API errors to maybeWarnAboutException. That method throttles repeated
 * identical warnings and asks for a connection check on network failures.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.clouddb.GuiCloudRootService;
import com.nordedex.plugins.geneiouscloud.login.ConnectionMonitor;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudSynchronizer {
    protected static final Logger LOGGER = LoggerFactory.getLogger(CloudSynchronizer.class);
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> futureTask;
    protected final GuiCloudRootService rootService;

    private static int defaultIntervalInSeconds = 15;
    private final int intervalInSeconds;
    private final int logInterval;
    private String previousError = null;
    private long previousErrorTime = -1;


    public CloudSynchronizer(GuiCloudRootService rootService, String threadName, @Nullable Integer intervalInSeconds) {
        // A null interval falls back to 15 seconds, and the warning window is ten intervals, so
        // 150 seconds by default.
        this.intervalInSeconds = intervalInSeconds == null ? defaultIntervalInSeconds : intervalInSeconds;
        this.logInterval = this.intervalInSeconds * 10;
        this.rootService = rootService;
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, threadName));
    }

    protected void assertRootServiceNotShutDown() {
        if (rootService.hasShutdownOrStartedShuttingDown()) {
            throw new IllegalStateException("This " + this.getClass().getName() + " is attempting to synchronize a service that has already been shut down.");
        }
    }


    public void startPolling() {
        // The first run starts at once. If sync throws, the executor suppresses all later runs, so
        // any exception escaping a subclass's sync ends polling.
        futureTask = executor.scheduleWithFixedDelay(this::sync, 0, intervalInSeconds, TimeUnit.SECONDS);
    }

    public void stopPolling() {
        if (futureTask != null) {
            futureTask.cancel(false);
        }
        // Shutting the executor down is one-way: a later startPolling is rejected by the executor.
        executor.shutdown();
    }

    protected abstract void sync();

    protected void maybeWarnAboutException(ApiException e) {
        long now = System.currentTimeMillis();

        if (CloudApiUtilities.isNetworkException(e)) {
            ConnectionMonitor.getInstance().checkConnection();
        }

        // logInterval is in seconds, the timestamps are in milliseconds
        if (previousError == null || !previousError.equals(e.getMessage()) || now - this.previousErrorTime > logInterval * 1000L) {
            previousError = e.getMessage();
            previousErrorTime = now;
            LOGGER.warn("During polling in " + getClass().getSimpleName() + " received this error: " + e.getMessage());
        }
    }
}
