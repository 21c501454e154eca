package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.DebugLog;

import java.net.URL;

/**
 * Limits how often requests are sent to the NCBI servers. This class keeps an
 * up to date history and delays requests if they are issued too fast. All static
 * code.
 */
public class NcbiServerDelay {
    enum LoggingType {NONE, DELAYED_ONLY, ALL}

    static LoggingType loggingMode = LoggingType.NONE;

    /**
     * Sleeps this thread for as long a time as necessary to limit how often
     * queries are sent to the NCBI servers. This is a blocking call.
     * @param requestedUrl the url we want to request. This is only for
     * logging/debug information. Can be null.
     */
    public static void delayBeforeRequest(URL requestedUrl) {
        long delay;
        // Only computing the delay is locked; the sleep happens outside the lock so other threads
        // can claim their slots meanwhile.
        synchronized(lock) {
            delay = computeDelay();
        }
        if(delay > 0) {
            if(loggingMode != LoggingType.NONE) {
                DebugLog.log("Delaying request for "+delay+" milliseconds to be nice to NCBI: "+requestedUrl);
            }
            try {
                Thread.sleep(delay);
            } catch(InterruptedException e) {
                if(loggingMode != LoggingType.NONE) {
                    DebugLog.log("Interrupted while waiting to send request to: "+requestedUrl);
                }
            }
            if(loggingMode != LoggingType.NONE) {
                DebugLog.log("finished delaying request: "+requestedUrl);
            }
        }
        else {
            if (loggingMode == LoggingType.ALL) {
                DebugLog.log("Requesting url: " + requestedUrl);
            }
        }
    }

    /**
     * Computes how long we need to sleep this thread for to ensure we are
     * honoring the delay between requests.
     * @return the number of milliseconds this thread should sleep for so that
     * it can make a request.
     */
    private static long computeDelay() {
        long delay = 0L;
        long now = System.currentTimeMillis();
        // Up to requestsPerWindow requests share one window. Once it is used up, the caller waits
        // for the window to end and the window moves forward by delaySeconds.
        if(now < nextAllowedTime) {
            if(requestCount < requestsPerWindow) {
                //we would still wait less than window size if we sleep for the delay
                delay = nextAllowedTime - now - delaySeconds*1000 + 1000;
                if(delay < 0) {
                    delay = 0;
                }
                requestCount++;
            }
            else {
                //the allowed number of requests in this window has been used up
                delay = nextAllowedTime - now;
                //delay and mark for the next group
                nextAllowedTime += delaySeconds*1000;
                requestCount = 1;
            }
        }
        else {
            //the next allowed time has already passed so there is no delay
            nextAllowedTime = now + delaySeconds * 1000;
            requestCount = 1;
        }
        return delay;
    }

    public static void setDelaySeconds(int delaySeconds) {
        NcbiServerDelay.delaySeconds = delaySeconds;
    }

    public static void setRequestsPerWindow(int requestsPerWindow) {
        NcbiServerDelay.requestsPerWindow = requestsPerWindow;
    }

    public static int getDelaySeconds() {
        return delaySeconds;
    }

    public static int getRequestsPerWindow() {
        return requestsPerWindow;
    }


    //values that control when to do delaying:
    private static volatile int delaySeconds = NcbiServerDelay.DEFAULT_DELAY_SECONDS;
    /**
     * Read and changed under the lock in computeDelay; the setters write without it.
     */
    private static volatile int requestsPerWindow = 4;

    //values that track our history:
    private static volatile int requestCount = 0;
    private static volatile long nextAllowedTime = 0L;

    //object to synchronize on while computing delay time:
    private static final Object lock = new Object();

    /**
     * The standard delay in seconds between requests
     */
    public static final int DEFAULT_DELAY_SECONDS = 3;
}
