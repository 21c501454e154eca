/*
 * Base class for background threads that poll the cloud. A shared stop flag and interrupt give
 * subclasses a way to end their loop. API errors are logged at a limited rate: a warning is
 * written when the message changes or when the same message recurs after more than logInterval
 * milliseconds. Network errors also trigger a connection check.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.login.ConnectionMonitor;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudPollingThread extends Thread {
    /**
     * Set only by stopAndDestroy. Subclasses are expected to check it in their polling loop.
     */
    protected AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Compared, through logInterval, with differences of System.currentTimeMillis, so it is in
     * milliseconds: 30000 is 30 seconds.
     */
    protected int interval = 30000;

    /**
     * Computed from interval's initial value when the object is built, giving 300000 ms. A later
     * change to interval in a subclass does not change it.
     */
    private int logInterval = 10 * interval;
    private String previousError = null;
    /**
     * -1 together with a null previousError means nothing has been logged yet.
     */
    private long previousErrorTime = -1;

    protected static final Logger LOGGER = LoggerFactory.getLogger(CloudPollingThread.class);

    public CloudPollingThread(String name) {
        super(name);
    }

    public boolean isStopped() {
        return isStopped.get();
    }

    /**
     * The interrupt wakes a thread that is sleeping or waiting between polls, so it can see the
     * stop flag without finishing its current wait.
     */
    public void stopAndDestroy() {
        isStopped.set(true);
        interrupt();
    }

    protected void maybeWarnAboutException(ApiException e) {
        long now = System.currentTimeMillis();
        // The connection check runs for every network exception, even when the warning itself is
        // suppressed.
        if(CloudApiUtilities.isNetworkException(e)) {
            ConnectionMonitor.getInstance().checkConnection();
        }
        // For example, the same message at 0 ms, 200000 ms and 310000 ms logs at 0 and at 310000
        // only, since 310000 minus 0 exceeds 300000. A different message is always logged.
        if(previousError == null || !previousError.equals(e.getMessage()) || now - previousErrorTime > logInterval) {
            previousError = e.getMessage();
            previousErrorTime = now;
            LOGGER.warn("During polling in " + this.getClass().getSimpleName() + " received this error: " + e.getMessage());
        }
    }
}
