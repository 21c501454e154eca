package com.nordedex.plugins.ncbi;

import java.net.URL;

import unnamed.DebugLog;

/**
 * Helps us be nice to the NCBI by only allowing a limited number of requests within each time window.
 */
public class NcbiRequestThrottle {

    /**
     * The different ways this class can log regarding NCBI requests.
     */
    static enum LoggingType {
        /**
         * Do not log any information to the log.
         */
        NONE,
        /**
         * Only tell us when we have had to delay a request because we exceeded the limit
         */
        DELAYED_ONLY,
        /**
         * Tell us every time we make a request to the NCBI
         */
        ALL;
    }
    static LoggingType loggingType = LoggingType.NONE;

    public static void throttle(URL url) {
        long delay;
        // The delay is worked out under the lock, but the sleep happens outside it, so other
        // threads can take their place in the window while this one waits.
        synchronized (lock) {
            delay = computeDelay();
        }

        if(delay > 0) {
            if(loggingType != LoggingType.NONE) DebugLog.log("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                if(loggingType != LoggingType.NONE) DebugLog.log("Interrupted while waiting to send request to: " + url);
            }
            if(loggingType != LoggingType.NONE) DebugLog.log("finished delaying request: " + url);
        }else if(loggingType == LoggingType.ALL) {
            DebugLog.log("Requesting url: " + url);
        }
    }

    /**
     * Works out how long the current request must wait. Up to maxRequests requests share one window of
     * delaySeconds; once the window is full, the request waits for the window end and a new window starts.
     */
    private static long computeDelay() {
        long delay = 0;

        long now = System.currentTimeMillis();
        if(now < nextWindowStart) {
            if(requestCount < maxRequests) {
                // The first request of a window is never delayed, and the others wait until one
                // second after the window began. With 3 seconds, a window ending at 3000 and now
                // at 400, the wait is 3000-400-3000+1000 = 600 ms.
                delay = nextWindowStart-now-(delaySeconds*1000)+1000;
                if(delay < 0) {
                    delay = 0;
                }
                requestCount++;
            } else {
                // The window is full, so this request waits for its end and counts as the first of
                // the next window, which starts exactly where the old one ended.
                delay = nextWindowStart-now;
                nextWindowStart+=(delaySeconds*1000);
                requestCount = 1;
            }
        } else {
            // The last window has passed, so a new one starts now with no wait.
            nextWindowStart = now + delaySeconds * 1000;
            requestCount = 1;
        }
        return delay;
    }

    public static void setDelaySeconds(int delaySeconds) {
        NcbiRequestThrottle.delaySeconds = delaySeconds;
    }

    public static int getDelaySeconds() {
        return delaySeconds;
    }

    private static volatile int delaySeconds = 3;
    private static volatile int maxRequests = 4;
    private static volatile int requestCount = 0;
    private static volatile long nextWindowStart = 0;

    private static final Object lock = new Object();
}
