/*
 * Fetches an XML document from a URL and streams it into a DocumentSaxHandler, throttling the
 * request rate, rejecting error pages and retrying failed connections. fetchFromUrl throttles,
 * then opens a separate connection to check the first non-empty line for an error page. It then
 * opens the connection that is parsed and lets the inherited parse sanitise, read and close it.
 * Parse errors are dropped if the listener has been cancelled. The throttle window is static to
 * this class, separate from the one in UrlJdomRetriever, so requests through the two classes are
 * limited independently.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ProgressTracker;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.JDOMException;

import unnamed.DocumentSaxHandler;
import unnamed.Log;

public class UrlSaxRetriever extends SaxRetrieverBase {
    enum LoggingType {NONE, DELAYED_ONLY, ALL}; //used to debug throttling behaviour
    static LoggingType loggingLevel = LoggingType.NONE;
    /**
     * Temp file for the raw response in debug mode; set in openStream and printed after parsing.
     */
    private File outputFile;

    public void fetchIntoHandler(String urlAsString, RangeProgressListener progressListener, DocumentSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        URL url = new URL(urlAsString);
        fetchFromUrl(url, progressListener, handler);
    }

    @Override
    public String getFailureMessage() {
        return "Not enough memory to download all documents.";
    }

    private void fetchFromUrl(URL url, RangeProgressListener progressListener, DocumentSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        throttle(url);
        ProgressTracker progress = new ProgressTracker(progressListener, 0);
        assert ! EventQueue.isDispatchThread();

        // Reads a first copy of the response, so each fetch requests the URL twice.
        checkForErrorPage(url);

        URLConnection connection = url.openConnection();
        InputStream in = openStream(url, connection, progress);

        // progressListener is read only when parse fails, but in that case it must not be null.
        try{
            parse(in, handler);
        } catch(DatabaseServiceException e)
        {
            //parse errors are ignored once the progress has been cancelled
            if(!progressListener.isCanceled())
                throw e;
        }

        // By this point parse has read and closed the stream, so the temp file holds the whole
        // response.
        if(NCBIPlugin.DEBUG_OUTPUT) {
            System.out.println("Output from NCBI:\n*********************************\n" + FileUtilities.getTextFromFile(outputFile) + "\n*********************************");
        }
    }

    private void checkForErrorPage(URL url) throws IOException, DatabaseServiceException {
        InputStream sneekPeek = url.openConnection().getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(sneekPeek));

        String line = reader.readLine();

        while (line != null) { // searching for an error page in the first non-empty line
             if (line.length() > 0) {
                throwIfErrorPage(reader, line);
                return;
            }
            line = reader.readLine();
        }

        throw new DatabaseServiceException("NCBI failed to create a results document.", false); //the response had no non-empty lines
    }

    /**
     * A first line starting with a font tag, in any letter case, is treated as an error page; its
     * remaining lines are read and joined into the exception message.
     */
    private void throwIfErrorPage(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        //check for html page too.
        if(line.length() >= 5) {
            String tag = line.substring(0, 5);

            if(tag.equalsIgnoreCase("<font")) {
                StringBuilder text = new StringBuilder(line);
                text.append("\n");
                line = reader.readLine();
                while (line != null) { // eating remaining error page data.
                    text.append(line).append("\n");
                    line = reader.readLine();
                }
                throw new DatabaseServiceException(text.toString(), false);
            }
        }
    }


    /**
     * Per-instance delay and burst size, applied against the static window below that every
     * UrlSaxRetriever shares.
     */
    private volatile int delaySeconds =3;
    private volatile int maxBurst = 4;
    private static volatile int requestsInWindow = 0;
    private static volatile long windowEnd = 0;
    private static final Object rateLock = new Object();
    private void throttle(URL url) {
        // spaces requests out by delaySeconds, allowing up to maxBurst requests per window
        long delay;
        // The sleep happens after the lock is released, so concurrent callers each reserve a slot
        // first and then wait in parallel.
        synchronized(rateLock) {
            delay = throttleDelay();
        }

        if(delay > 0) {
            if(loggingLevel != LoggingType.NONE) {
                Log.info("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            }
            try{
                Thread.sleep(delay);
            }
            catch(InterruptedException e){
                // An interruption is passed to ErrorUtilities, and the request proceeds early.
                ErrorUtilities.handle((Throwable) e);
            }

            if(loggingLevel != LoggingType.NONE) {
                Log.info("finished delaying request: " + url);
            }
        }
        else if(loggingLevel == LoggingType.ALL) {
            Log.info("Requesting url: " + url);
        }
    }

    /**
     * Called only under rateLock. With delaySeconds 3 and maxBurst 4, the first request after the
     * window end opens a 3000 ms window and waits 0. A request 200 ms into that window waits
     * 3000-200-3000+1000 = 800 ms; from 1000 ms on, the formula gives 0 or less, so there is no
     * wait. Once the count reaches four, the next caller waits for the window end, moves that end
     * 3000 ms later and counts itself as the first request.
     */
    private long throttleDelay() {
        long start = System.currentTimeMillis();
        long result = 0;

        if(start < windowEnd) {
            if(requestsInWindow < maxBurst) {
                result = windowEnd - start - delaySeconds * 1000 + 1000;
                if(result < 0) {
                    result = 0;
                }
                requestsInWindow++;
            }
            else {
                result = windowEnd - start;
                windowEnd += delaySeconds * 1000;
                requestsInWindow = 1;
            }
        }
        else {
            windowEnd = start + delaySeconds * 1000;
            requestsInWindow = 1;
        }

        return result;
    }

    /**
     * Opens the response stream from the given connection, reopening the connection from the url when it fails.
     *
     * @param url - used to reopen the connection if first one fails
     * @param listener - passed through to allow cancellation.
     * @return the response stream, or null if no attempt succeeded
     */
    private InputStream openStream(final URL url, URLConnection connection, RangeProgressListener listener) throws IOException {

        // Each retry reopens a connection from url. 502 responses get their own three attempts,
        // and a third 502 is reported as an overloaded server; a third failure of any other kind
        // rethrows the IOException.
        final int maxRetries = 3;
        int retryCount502 = 0;
        int retryCountOther = 0;

        String message502 = "Server returned HTTP response code: 502";

        while (retryCount502 < maxRetries && retryCountOther < maxRetries) {
            try {
                final InputStream stream = new ProgressInputStream(listener,
                        connection.getInputStream(),0);

                if(NCBIPlugin.DEBUG_OUTPUT) {
                    outputFile = FileUtilities.createTempFile("ncbi", ".out", true);
                    final FileOutputStream fileStream = new FileOutputStream(outputFile);

                    // Debug wrapper that reads byte by byte and copies each byte to outputFile.
                    return new InputStream() {
                        /**
                         * For debugging only
                         * @return The next byte of data read, or -1 if the end of the
                         *         stream is reached.
                         * @throws java.io.IOException if an I/O error occurs.
                         */
                        @Override
                        public int read() throws IOException {
                            final int result = stream.read();
                            fileStream.write(result);
                            return result;
                        }
                    };
                } else {
                    return stream;
                }
            } catch (IOException e) {
                if (e.getMessage().startsWith(message502)) {
                    if (++retryCount502 == maxRetries) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else {
                    if (++retryCountOther == maxRetries) {
                        throw e;
                    }
                }
                assert !EventQueue.isDispatchThread();
                    connection = url.openConnection();
            }
        }

        return null;
    }

    /**
     * Changes only this instance's spacing, which takes effect on its next throttle call.
     */
    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
