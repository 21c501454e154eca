/*
 * Downloads an XML result document from a URL, or takes it from an optional response cache, and
 * parses it with the shared parseStream. Each fetch first passes through a rate limiter whose
 * window counters are static, so every instance of this class draws on the same budget. Unless the
 * cache answers, a probe request rejects HTML error pages and blank responses, and then a second
 * connection with retries performs the real download. The fetch must not run on the Swing event
 * thread, which the asserts check when assertions are enabled.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.BlastResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.streams.ResponseInputStream;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.StringStreamProvider;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.JDOMException;

public class SaxURLRetriever extends DocumentRetriever {
    /**
     * Controls debug logging in delayRequest: DELAYED_ONLY logs only requests that had to wait,
     * and ALL also logs each request sent without delay.
     */
    static enum LoggingType {
        NONE,
        DELAYED_ONLY,
        ALL
    }

    static LoggingType loggingLevel = LoggingType.NONE;
    public static StringStreamProvider responseCache = null; //Optional source of cached responses; when it supplies a stream for a URL, nothing is downloaded

    //Throttling of requests to NCBI: at most maxRequestsPerWindow requests are started
    //within each window of delaySeconds seconds.
    private volatile int delaySeconds = 3;
    private volatile int maxRequestsPerWindow = 4;
    /**
     * Shared by all instances and changed only inside computeDelayMillis under delayLock; the
     * initial windowEndMillis of 0 makes the first call open a new window.
     */
    private static volatile int requestsInWindow = 0;
    private static volatile long windowEndMillis = 0;


    @Override
    public void retrieve(String theURLString, ProgressListener progressListener, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        try {
            java.net.URL theURL = new java.net.URL(theURLString);
            fetchDocument(theURL, progressListener, handler);
        } catch (IndexOutOfBoundsException e) {
            // The URL text is included so the failing request can be identified.
            throw new RuntimeException("Index out of bounds for " + theURLString + e, e);
        }
    }

    @Override
    public String getOutOfMemoryMessage() {
        return "Not enough memory to download all documents.";
    }

    private void fetchDocument(URL url, ProgressListener progressListener, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        // Throttling happens before the cache is consulted, so cached responses are also
        // rate-limited.
        delayRequest(url);

        OffsetProgressListener progressListenerWrapper = new OffsetProgressListener(progressListener, 0);

        assert (!EventQueue.isDispatchThread());

        InputStream connectionStream = null;


        if(responseCache != null) {
            connectionStream = responseCache.openStream(url);
        }

        if (connectionStream == null) {
            // The probe uses its own connection, so an uncached URL is requested twice: once here
            // and once in openWithRetry.
            checkResultsDocument(url);

            connectionStream = openWithRetry(url, url.openConnection(), progressListenerWrapper);
        }

        ResponseInputStream inputStream = new ResponseInputStream(connectionStream);
        try {
            parseStream(inputStream, handler);
        } catch (DatabaseServiceException de) {
            // When the user has cancelled, a parse failure from the cut-off stream is expected and
            // is swallowed; the stream is then released below, as on success.
            if(progressListener == null || !progressListener.isCanceled()) {
                inputStream.release();
                throw de; //if cancelled don't throw - an xml parsing exception is expected then
            }
        }
        inputStream.release();
    }

    /**
     * Reads only up to the first non-blank line of the response; a missing URL or a 503 reply
     * becomes a DatabaseServiceException flagged true, and other IO errors propagate.
     */
    private void checkResultsDocument(URL url) throws IOException, DatabaseServiceException {
        InputStream is;
        try {
            URLConnection urlConnection = url.openConnection();
            is = urlConnection.getInputStream();
        }
        catch (FileNotFoundException e) {
            throw new DatabaseServiceException("URL does not exist: "+url, true);
        }
        catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().startsWith("Server returned HTTP response code: 503")) {
                throw new DatabaseServiceException(e.getMessage(), true);
            }
            throw e;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = reader.readLine();
        while (line != null) {
            if ( line.length() > 0) {
                throwOnErrorPage(reader, line);
                break;
            }
            line = reader.readLine();
        }
        // A null line here means every line was empty or there were none.
        if (line==null) {  //there was an empty response document
            throw new DatabaseServiceException("NCBI failed to create a results document.", false);
        }
    }

    private void throwOnErrorPage(BufferedReader bufferedReader, String line) throws IOException, DatabaseServiceException {
        // A response whose first non-blank line starts with a <font tag, compared
        // case-insensitively, is treated as an HTML error page, and its whole remaining text
        // becomes the exception message.
        if(line.length()>=5 && line.substring(0, 5).equalsIgnoreCase("<font")) {
            StringBuilder sb = new StringBuilder(line).append("\n");
            while((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }         
            throw new DatabaseServiceException(sb.toString(), false);
        }
    }

    //Sleeps as long as needed to keep the rate of requests to NCBI within the limits above.
    private static final Object delayLock = new Object();
    private void delayRequest(URL url) {
        long delay;
        // Only the calculation is locked; the sleep happens outside the lock, so other threads can
        // book their own slots meanwhile.
        synchronized(delayLock) {
            delay = computeDelayMillis();
        }
        if (delay > 0) {
            if (loggingLevel!=LoggingType.NONE){
                DebugLog.info("Delaying request for " + delay + " milliseconds to be nice to NCBI: "+url);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                ErrorUtilities.handleInterruptedException(e);
            }
            if (loggingLevel!=LoggingType.NONE){
                DebugLog.info("finished delaying request: "+url);
            }
        }
        else if(loggingLevel==LoggingType.ALL){
                DebugLog.info("Requesting url: "+url);
        }
    }

    /**
     * Returns how long the caller must wait and books its slot. With delaySeconds 3 and
     * maxRequestsPerWindow 4: a request at t=0 opens a window ending at 3000 and waits 0; one at
     * t=500 waits (2500-3000)+1000 = 500, until t=1000; t=1200 gives -200, so it waits 0; t=1300
     * waits 0 and brings the count to 4; one at t=1400 waits 1600 until t=3000, and the window
     * moves to end at 6000 with count 1.
     */
    private long computeDelayMillis() {
        long delay = 0;
        long now = System.currentTimeMillis();
        if (now < windowEndMillis) {   //we are in the time window started by an earlier request
            if (requestsInWindow < maxRequestsPerWindow) {
                //We allow up to maxRequestsPerWindow per window

                delay = ((windowEndMillis-now) - (delaySeconds*1000)) + 1000; //wait until one second after the start of the current window
                if (delay<0) {
                    delay = 0;
                }
                requestsInWindow++;
            }
            else {//we are at the limit of requests to server in this window
                delay = windowEndMillis - now; //We wait until the end of this window
                // The new window starts where the old one ended, not at now, so a backlog of
                // waiting callers is spread over consecutive windows.
                windowEndMillis=windowEndMillis+(delaySeconds*1000); // start a new window
                requestsInWindow=1;
            }
        }
        else { //we didn't start any requests in the current period
            windowEndMillis=now+(delaySeconds*1000);
            requestsInWindow = 1;
        }
        return delay;
    }

    /**
     * Overload (502) errors and other IO errors are counted separately, and each kind fails on its
     * third occurrence, so up to five attempts can be made in total; each retry opens a fresh
     * connection at once, without waiting.
     */
    private InputStream openWithRetry(java.net.URL url, URLConnection connection, ProgressListener listener) throws IOException {
        InputStream connectionStream;
        // Retries on a new connection; server overload (502) errors and other errors are each allowed NUM_RETRIES attempts.
        int NUM_RETRIES = 3;
        int overloadErrors=0;
        int genericErrors = 0;
        String serverOverloadMessage = "Server returned HTTP response code: 502";
        while (true){
            try {
                connectionStream = new ProgressInputStream(listener, connection.getInputStream(), 0L);
                break;
            } catch (IOException e) {
                String message = e.getMessage();
                if (message.startsWith(serverOverloadMessage)){
                    overloadErrors++;
                    if (overloadErrors == NUM_RETRIES){
                        // The original 502 exception is replaced by a plain message.
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                }else{
                    genericErrors++;
                    if (genericErrors == NUM_RETRIES){
                        throw e;
                    }
                }
                assert (!EventQueue.isDispatchThread());

                    connection = url.openConnection();
            }
        }
        return connectionStream;
    }

    @Override
    public void retrieveWithoutProgress(String theURLString, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        java.net.URL theURL = new java.net.URL(theURLString);
        fetchDocument(theURL, null, handler);
    }


    public void setDelaySeconds(int newDelaySeconds) {
        // Changes only this instance's window length; the window counters stay shared across
        // instances.
        delaySeconds = newDelaySeconds;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
