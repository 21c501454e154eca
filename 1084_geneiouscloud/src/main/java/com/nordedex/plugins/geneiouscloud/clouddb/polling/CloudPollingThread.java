/*
 * Base class for background threads that poll the cloud on a fixed interval. It shares a stop flag
 * that subclasses check in their loop, and it throttles warnings so a repeating API error is
 * logged only when its message changes or after a quiet period.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.nucleus.rest.client.error.ApiException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudPollingThread extends Thread {

    protected AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Polling period in milliseconds (30 s). Subclasses may change it.
     */
    protected int interval = 30 * 1000;
    /**
     * Set once at construction from the initial interval: 10 × 30 000 ms = 300 000 ms, which is 5
     * minutes. Later changes to interval do not affect it.
     */
    private int logInterval = 10 * interval;
    private String previousError = null;
    private long previousErrorTime = -1;
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());


    public CloudPollingThread(String name) {
        super(name);
    }

    public boolean isStopped() {
        return isStopped.get();
    }

    /**
     * Sets the flag first, so the polling loop exits on its next check, and then interrupts the
     * thread to cut short any sleep in progress.
     */
    public void stopAndDestroy() {
        isStopped.set(true);
        interrupt();
    }

    protected void maybeWarnAboutException(ApiException e) {
        long now = System.currentTimeMillis();
        // Logs when the message is new or differs from the last one logged, or when more than
        // logInterval has passed. The same error arriving every 30 s is therefore logged about
        // once every 5 minutes.
        if(previousError == null || !previousError.equals(e.getMessage()) || now - previousErrorTime > logInterval) {
            previousError = e.getMessage();
            previousErrorTime = now;
            LOGGER.warn("During polling in "+ getClass().getSimpleName() + " received this error: "+e.getMessage());
        }
    }

}
