/*
 * Downloads XML from a URL and parses it, spacing requests to stay within a budget per time
 * window. A fetch first throttles, then reads the response once to detect an HTML error page or an
 * empty reply. It then parses a stream opened on a fresh connection, retrying failed opens a few
 * times. The throttle window sits in static fields guarded by LOCK, so all instances share it,
 * while window length and request limit are set per instance. Under tests the raw response is also
 * copied to a temporary file and printed after parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

public class RemoteXmlRetriever extends XmlRetriever {

    enum LoggingType { NONE, DELAYED_ONLY, ALL}
    /**
     * NONE logs nothing, DELAYED_ONLY logs only delayed requests, and ALL also logs requests sent
     * at once.
     */
    static LoggingType loggingLevel = LoggingType.NONE;

     @Override
     public Element retrieve(String url, List<String> tags, FilteredSaxHandler.ElementHandler handler, RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {

        return fetch(new URL(url),
                new FilteredSaxHandler(tags, handler, -1),
                progressListener);
    }

    @Override
    public String getOutOfMemoryMessage() {
        return "Not enough memory to download all documents.";
    }

    private Element fetch(URL url, SAXHandler handler, final RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {
        throttle(url);
        // Offset 0 is passed, so every progress update reaches the caller with a maximum of 0; a
        // null listener is accepted.
        final RangeProgressListener listener = new OffsetProgressListener(progressListener, 0);
        assert !EventQueue.isDispatchThread();
        // This check downloads the response over its own connection, so each fetch contacts the
        // server at least twice.
        checkErrorPage(url);
        SAXBuilder sh = createBuilder(handler);
        configure(sh);
        URLConnection connection = url.openConnection();
        InputStream stream = openStream(url, connection, listener);

        Element elem = parse(sh, stream);
        if(TestGeneious.isRunningTest()) {
            System.out.println("Output from NCBI:\n*********************************\n" + FileUtilities.getTextFromFile(tempFile)+"\n*********************************");
        }
        return elem;
    }

    private void checkErrorPage(URL url) throws IOException, DatabaseServiceException {
        URLConnection connection = url.openConnection();

        InputStream stream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = null;

        // Blank leading lines are skipped and only the first non-empty line is inspected; a reply
        // with no such line is treated as a failure.
        line = reader.readLine();

        while (line != null) {
            if (line.length() > 0) {
                checkErrorFont(reader, line);
                return;
            }
            line = reader.readLine();
        }
        throw new DatabaseServiceException("NCBI failed to create a results document.", false);
    }

    private void checkErrorFont(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        // A first line starting with <font, in any letter case, marks an error page, and the rest
        // of the body becomes the exception message.
        if (line.length() >= 5 && line.substring(0, 5).equalsIgnoreCase("<font")) {
            StringBuilder error = new StringBuilder(line).append("\n");
            while ((line = reader.readLine()) != null) {
                error.append(line).append("\n");
            }
            throw new DatabaseServiceException(error.toString(), false);
        }
    }

    private void throttle(URL url) {
        long toSleep;
        synchronized (LOCK) {
            toSleep = computeDelay();
        }
        // The delay is computed under the lock but slept outside it, so other threads can reserve
        // their own slots meanwhile.
        if (toSleep > 0) {
            if(loggingLevel != LoggingType.NONE) {
                Logs.temp("Delaying request for " + toSleep + " milliseconds to be nice to NCBI: " + url);
            }
            try {
                Thread.sleep(toSleep);
            } catch (InterruptedException e) {
                ErrorUtilities.displayTalkbackDialog(e);
            }
            if(loggingLevel != LoggingType.NONE) {
                Logs.temp("finished delaying request: " + url);
            }
        } else {
            if(loggingLevel == LoggingType.ALL) {
                Logs.temp("Requesting url: " + url);
            }
        }
    }

    /**
     * Reserves a slot in the shared window and returns how long to wait before using it. Example
     * with delaySeconds 3 and limit 4: a call at time 0 opens a window ending at 3000 and waits 0,
     * and a call at 500 waits 500, until one second after the window began. Once four requests are
     * counted, a call at 1200 waits 1800 to the window's end, which moves on to 6000 with a count
     * of 1.
     */
    private long computeDelay() {
        long millis = 0;
        final long currentTime = System.currentTimeMillis();
        if (currentTime < windowEnd) {
            if (requestsInWindow < maxRequestsPerWindow) {
                millis = windowEnd - currentTime - delaySeconds * 1000 + 1000;
                if (millis < 0) {
                    millis = 0;
                }
                requestsInWindow++;
            } else {
                millis = windowEnd - currentTime;
                windowEnd += delaySeconds * 1000;
                requestsInWindow = 1;
            }
        } else {
            windowEnd = currentTime + delaySeconds * 1000;
            requestsInWindow = 1;
        }
        return millis;
    }

    private InputStream openStream(URL url, URLConnection connection, RangeProgressListener progressListener) throws IOException {
        // 502 responses and other failures are counted separately; the third of either kind
        // throws, and a run of 502s is reported as server overload.
        int overlodErrorCount = 0;
        int errorCount = 0;
        int maxOverloadErrors = 3;
        int maxErrors = 3;
        InputStream fStream = null;
        final String overloadMessage = "Server returned HTTP response code: 502";
        
        while (overlodErrorCount < maxOverloadErrors && errorCount < maxErrors) {
            try {
                final InputStream stream = new RangeProgressInputStream(progressListener, connection.getInputStream(), 0);
                if(!TestGeneious.isRunningTest()) {
                    return stream;

                } else {
                    // When testing, also copy the response to a temporary file so it can be printed afterwards
                    tempFile = FileUtilities.createTempFile("ncbi", ".out", true);
                    final OutputStream os = new FileOutputStream(tempFile);
                    // Only read() is overridden, so each byte is copied to the temp file as the
                    // parser pulls it.
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            int c = stream.read();
                            os.write(c);
                            return c;
                        }
                    };
                }

            } catch (IOException e) {
                final String message = e.getMessage();
                if (message.startsWith(overloadMessage)) {
                    overlodErrorCount++;
                    if (overlodErrorCount == maxOverloadErrors) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else {
                    errorCount++;
                    if (errorCount == maxErrors) {
                        throw e;
                    }
                }
            }
            assert !EventQueue.isDispatchThread();
            // Retries follow at once, with no delay or throttling.
            connection = url.openConnection();
        }
        return fStream;
    }

    private File tempFile;

    public Element fetchXml(String s) throws IOException, JDOMException, DatabaseServiceException {
        // A plain SAXHandler builds the whole document with no tag filter, and no progress
        // listener is used.
        return fetch(new URL(s), new SAXHandler() {}, null);
    }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }
    public int getDelaySeconds() {
        return delaySeconds;
    }

    /**
     * Window length in seconds and number of requests allowed per window; both are per instance,
     * while the window state below is static.
     */
    private volatile int delaySeconds = 3;
    private volatile int maxRequestsPerWindow = 4;
    private static volatile int requestsInWindow = 0;
    private static volatile long windowEnd = 0;
    private static final Object LOCK = new Object();
}
