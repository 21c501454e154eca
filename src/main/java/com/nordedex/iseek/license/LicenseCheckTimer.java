package com.nordedex.iseek.license;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the licence check at a fixed interval on a daemon thread, the first time one interval
 * after {@link #start()}.
 */
class LicenseCheckTimer {
    private final Timer timer = new Timer("license check", true);
    private final long intervalMillis;
    private final Runnable check;

    LicenseCheckTimer(long intervalMillis, Runnable check) {
        this.intervalMillis = intervalMillis;
        this.check = check;
    }

    void start() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check.run();
            }
        }, intervalMillis, intervalMillis);
    }

}
