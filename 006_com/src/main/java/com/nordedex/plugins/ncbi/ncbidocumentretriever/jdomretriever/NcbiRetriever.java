/*
 * Downloads an XML result from an NCBI URL and parses it through the shared JdomRetriever path.
 * Each fetchUrl call first waits on a throttle, then reads the response on its own connection to
 * reject empty answers and HTML error pages, and only then opens a second connection for the
 * parse, retrying that open after failures. The delay length is set per instance, but the request
 * count and next allowed time are static, so every instance counts against the same interval.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class NcbiRetriever extends JdomRetriever {

    static enum LoggingType { NONE, DELAYED_ONLY, ALL }
    /**
     * Static switch for throttle logging: NONE logs nothing, DELAYED_ONLY logs only waits, and ALL
     * also logs each undelayed request.
     */
    static LoggingType loggingLevel = LoggingType.NONE;

    @Override
    public Element retrieve(String url, List<String> documentURNs,
                            DefaultSaxHandler.ElementHandler callback, RangeProgressListener progressListener)
            throws IOException, JDOMException, DatabaseServiceException {
        return fetchUrl(new URL(url), new DefaultSaxHandler(documentURNs, callback), progressListener);
    }

    public String getOutOfMemoryMessage() {
        return "Not enough memory to download all documents.";
    }

    private Element fetchUrl(URL url, SAXHandler handler, RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {
        throttle(url);

        // A total of 0 is passed on with every progress call.
        ScaledProgressListener listener = new ScaledProgressListener(progressListener, 0);
        assert !EventQueue.isDispatchThread();

        checkResponse(url);


        URLConnection connection = url.openConnection();
        InputStream inStream = openStream(url, connection, listener);

        return parseStream(handler, inStream);
    }

    /**
     * The URL is requested once here and again for the parse. The first non-empty line decides: a
     * line starting with <font, in any case, throws with the whole page as the message, and a
     * response with only empty lines throws at once.
     */
    private void checkResponse(URL url) throws IOException, DatabaseServiceException {
        InputStream inStream = url.openConnection().getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        for ( String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.length() > 0) {
                throwIfErrorPage(reader, line);
                return;
            }
        }
        throw new DatabaseServiceException("NCBI failed to create a results document.", false);
    }

    private void throwIfErrorPage(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        if (line.length() >= 5 && line.substring(0,5).equalsIgnoreCase("<font")) {
            StringBuilder builder = new StringBuilder(line).append("\n");
            String next;
            while ( (next = reader.readLine()) != null){
                builder.append(next).append("\n");
            }
            throw new DatabaseServiceException(builder.toString(), false);
        }
    }

    // waits, if needed, so that no more than maxRequestsPerInterval requests are made per interval
    private void throttle(URL url) {
        long delay = 0;
        // Only the computation holds the lock; the sleep happens outside it, so concurrent callers
        // each sleep their own delay at the same time.
        synchronized (throttleLock) {
            delay = computeThrottleDelay();
        }

        if (delay > 0) {
            if (loggingLevel != LoggingType.NONE) {
                Logs.temp("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                ErrorUtilities.handleException(e);
            }

            if (loggingLevel != LoggingType.NONE) {
                Logs.temp("finished delaying request: " + url);
            }
        } else {
            if (loggingLevel == LoggingType.ALL) {
                Logs.temp("Requesting url: " + url);
            }
        }
    }

    /**
     * With the defaults of 3 seconds and 4 requests, a first call at t=0 sets the window end to
     * 3000 and waits 0. Calls at 100, 200 and 300 wait 900, 800 and 700 ms. A fifth call at 400
     * waits 2600 until 3000, moves the window end to 6000 and counts itself as the first request.
     * Any call after the window end starts a new window with no wait.
     */
    private long computeThrottleDelay() {
        long delay = 0;
        long currentTime = System.currentTimeMillis();

        if (currentTime < nextAllowedTime) {
            if ( requestsInInterval >= maxRequestsPerInterval) {
                delay = nextAllowedTime - currentTime;
                nextAllowedTime += delaySeconds * 1000;
                requestsInInterval = 1;
            } else {
                delay = nextAllowedTime - currentTime - (delaySeconds * 1000) + 1000;
                if (delay < 0) {
                    delay = 0;
                }
                requestsInInterval++;
            }
        } else {
            nextAllowedTime = currentTime + delaySeconds * 1000;
            requestsInInterval = 1;
        }
        return delay;
    }

    private InputStream openStream(URL url, URLConnection connection, RangeProgressListener listener) throws IOException {
        int maxAttempts = 3;
        int attempts502 = 0;
        int attemptsOther = 0;

        // Retries on 502 responses and on other errors, up to maxAttempts times each.
        String error502 = "Server returned HTTP response code: 502";
        // The two counters are separate: three 502 failures end with the overloaded message, three
        // other failures rethrow the last one, and up to two of each kind can occur before either
        // limit is hit.
        while (attempts502 < maxAttempts && attemptsOther < maxAttempts) {
            try {
                return new ProgressInputStream(listener, connection.getInputStream());
            } catch (IOException e) {
                if (e.getMessage().startsWith(error502)) {
                    if (++attempts502 == maxAttempts) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else if (++attemptsOther == maxAttempts) {
                    throw e;
                }

                assert !EventQueue.isDispatchThread();
                // A failed URLConnection is replaced by a fresh one before the next try.
                connection = url.openConnection();
            }
        }
        return null;
    }

    /**
     * Uses a plain SAXHandler that builds the whole tree; the null listener means no progress is
     * reported or cancel checked.
     */
    public Element fetch(String url) throws IOException, JDOMException, DatabaseServiceException {
        return fetchUrl(new URL(url), new SAXHandler() {
        }, null);  
     }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    private volatile int delaySeconds = 3;
    private volatile int maxRequestsPerInterval = 4;
    /**
     * Static, unlike the two limits above, so every instance shares one window; read and updated
     * under throttleLock.
     */
    private static volatile int requestsInInterval = 0;
    private static volatile long nextAllowedTime = 0;
    private static final Object throttleLock = new Object();

}
