/*
 * Opens URL connections to NCBI with rate limiting and an optional Authorization header. A request
 * is throttled when its URL contains the configured E-utilities location or an entry of the
 * NCBI_LOCATION_TO_DELAY setting, or when it carries an API key. A throttled request reserves the
 * next free slot on one shared clock and sleeps until that slot arrives. Slots are 500 ms apart
 * without a key and 150 ms apart with one, and keyed and unkeyed requests share the same clock.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.settings.Settings;
import com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast.AlternativeBlastServices;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

public class NcbiServerDelay {
    static enum LoggingType {
        NONE,
        DELAYED_ONLY,
        ALL
    }
    /**
     * NONE suppresses every message. DELAYED_ONLY logs each connection and each actual wait. ALL
     * also logs the throttled requests that needed no wait.
     */
    static LoggingType loggingLevel = LoggingType.NONE;

    public static URLConnection openConnectionWithDelay(URL url) throws IOException {
        delayIfNeeded(url);
        if (loggingLevel != LoggingType.NONE) {
            DebugLog.log("Connecting to " + url);
        }
        URLConnection connection = url.openConnection();
        addAuthorization(url, connection);
        return connection;
    }

    private static void addAuthorization(URL url, URLConnection urlConnection) {
        String authorizationHeader = AlternativeBlastServices.getAuthorizationHeader(url);
        if(authorizationHeader != null) {
            urlConnection.setRequestProperty("Authorization", authorizationHeader);
        }
    }

    private static void delayIfNeeded(URL url) {
        boolean hasApiKey = hasApiKey(url);

        // Any other URL returns at once, without reserving a slot or moving the shared clock.
        if (!isDelayedLocation(url) && !hasApiKey) {
            return; // we don't need to delay
        }

        long delay;

        // The slot is reserved under the lock, but the sleep below runs outside it, so a waiting
        // thread does not stop others from reserving their own later slots.
        synchronized (delayLock) {
            delay = reserveDelayMillis(hasApiKey);
        }

        if (delay <= 0) {
            if (loggingLevel == LoggingType.ALL) {
                DebugLog.log("Requesting url: " + url);
            }
            return;
        }
        if (loggingLevel != LoggingType.NONE) {
            DebugLog.log("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
        }
        try {
            // An interruption only cuts the wait short, and the connection is still opened.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            if (loggingLevel != LoggingType.NONE) {
                DebugLog.log("Interrupted while waiting to send request to: " + url);
            }
            //ignore
        }
        if (loggingLevel != LoggingType.NONE) {
            DebugLog.log("finished delaying request: " + url);
        }
    }

    /**
     * Without a key the spacing is 1500 / 3 = 500 ms. Suppose lastRequestTime is 0 and now is
     * 10000: the slot is free, so the call returns 0 and the next slot becomes 10500. A second
     * call at 10100 returns 400 and pushes the next slot to 11000, so waiting requests line up 500
     * ms apart.
     */
    private static synchronized long reserveDelayMillis(boolean useApiKey) {
        long result = 0;
        long now = System.currentTimeMillis();
        // Reserves the next request slot and returns how long this request has to wait for it.
        // Requests with an API key are spaced more closely.
        int minimumDelayBetweenRequestsMillis = 1500 / (useApiKey ? 10 : 3);
        if (now < lastRequestTime) {
            result = lastRequestTime - now;
            if (result < 0) {
                result = 0;
            }
            lastRequestTime += minimumDelayBetweenRequestsMillis;
        } else {
            lastRequestTime = now + minimumDelayBetweenRequestsMillis;
        }
        return result;
    }

    private static boolean isDelayedLocation(URL url) {
        HashSet<String> delayedLocations = new HashSet<>();
        delayedLocations.add(NCBIProperties.getEutilsLocation());

        // The set and this setting are rebuilt on every call, so a change to the setting applies
        // to the next request. Entries are space-separated and matched as trimmed substrings of
        // the lower-cased URL, so only lower-case entries can match.
        String addedLocations = Settings.getInstance().getValue("NCBI_LOCATION_TO_DELAY");
        if (addedLocations != null && !addedLocations.isEmpty()) {
            delayedLocations.addAll(Arrays.asList(addedLocations.split(" ")));
        }

        for (String s : delayedLocations) {
            if (!s.trim().isEmpty() && url.toString().toLowerCase().contains(s.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasApiKey(URL url) {
        String query = url.getQuery();
        // Only an api_key parameter preceded by "&" counts. For example, "db=snp&api_key=x" is
        // treated as keyed, but a query that begins with "api_key=x" is not.
        return query != null && !query.isEmpty() && query.toLowerCase().contains("&api_key=");
    }

    /**
     * Holds the earliest time the next throttled request may go out. It is written only inside
     * reserveDelayMillis.
     */
    private static volatile long lastRequestTime = 0L;
    private static final Object delayLock = new Object();
}
