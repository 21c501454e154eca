/*
 * Checks on a single background scheduler thread whether the saved API server can be reached, and
 * feeds the result into the shared cloud login state. init must be called first: it stores the
 * service, creates the scheduler and runs the first check at once. Each check then schedules the
 * next one, 5 s after a success or 1 s while failures are being counted, until destroy clears the
 * service. After repeated I/O failures while logged in, the state is set to OFFLINE. A successful
 * GET while OFFLINE asks the stored service to log in again.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionMonitor {
    /**
     * Delay in seconds between probes after a success.
     */
    private static final int RETRY_INTERVAL = 5;//time is second

    private ScheduledExecutorService scheduledExecutorService;
    private AtomicReference<GeneiousCloudService> cloudService = new AtomicReference<>();

    /**
     * Consecutive I/O failures, capped at 4; read and written only on the scheduler thread after
     * init.
     */
    private int failTimes = 0;

    private static ConnectionMonitor instance = new ConnectionMonitor();

    private ConnectionMonitor() {
    }

    public static ConnectionMonitor getInstance() {
        return instance;
    }

    public void init(GeneiousCloudService cloudService) {
        this.cloudService.set(cloudService);
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.schedule(this::checkConnection, 0, TimeUnit.MILLISECONDS);
    }

    public void checkConnection() {
        try {
            String address = UrlUtils.getSavedApiServerAddress();
            if (address != null) {
                URL url = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                connection.getResponseCode();
                if (GeneiousCloudServiceStateManager.isOffline()) {
                    GeneiousCloudService service = cloudService.get();
                    if (service != null) {
                        service.tryLogIn(true);
                    }
                }

            }
            failTimes = 0;
        } catch (ProtocolException | MalformedURLException e) {
            // no update
        } catch (IOException e) {
            // Example trace: failures one to four raise failTimes from 0 to 4. The fifth failure
            // sets OFFLINE, but only if the state is then LOGGED_IN. Otherwise failTimes stays at
            // 4 until a success resets it.
            if (failTimes > 3 && GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(GeneiousCloudServiceStateManager.getCurrentState())) {
                GeneiousCloudServiceStateManager.setOffline();
            } else if (failTimes <= 3) {
                failTimes ++;
            }
        }

        // Once destroy has nulled the service, the check ends without rescheduling, so the chain
        // of probes stops.
        if(cloudService.get() != null) {
            // reschedule until destroy() clears the service
            scheduledExecutorService.schedule(this::checkConnection, failTimes > 0? getDelay(1) : getDelay(),  TimeUnit.MILLISECONDS);
        }
    }

    private long getDelay() {
        return getDelay(RETRY_INTERVAL);
    }

    /**
     * Returns roughly sec*1000 ms, e.g. 5000 for 5 s, floored at 0 in case the clock moves between
     * the two reads.
     */
    private long getDelay(int sec) {
        long nextRenewalTimeEpochMillis = Instant.now().plus(Duration.ofSeconds(sec)).toEpochMilli();
        return Math.max(0,nextRenewalTimeEpochMillis - System.currentTimeMillis());
    }

    public void destroy() {
        cloudService.set(null);
    }
}
