/*
 * Fetches an XML document from a URL and parses it into a JDOM element, throttling the request
 * rate, rejecting error pages and retrying failed connections. fetchFromUrl runs the steps in
 * order: throttle waits as the shared rate window requires, and checkForErrorPage opens its own
 * connection to read the first non-empty line. openStream then opens the connection used for
 * parsing, and the inherited parse builds the tree and closes the stream. The throttle window is
 * static, so all instances share it, while the delay and burst size belong to each instance. With
 * debug output on, the raw response is copied to a temp file and printed after parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressMonitor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DownloadProgress;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

import unnamed.Log;

public class UrlJdomRetriever extends JdomRetrieverBase {
    enum LoggingType {NONE, DELAYED_ONLY, ALL}; //used to debug throttling behaviour
    static LoggingType loggingLevel = LoggingType.NONE;
    /**
     * Temp file that receives the raw response when debug output is on. openStream writes it and
     * fetchFromUrl prints it, so it is shared by all fetches on this instance.
     */
    private File outputFile;

    public Element fetchElement(String urlAsString, List<String> tagsToHandle, FilteredSaxHandler.ElementHandler handler, ProgressMonitor progressListener) throws IOException, JDOMException, DatabaseServiceException {
        URL url = new URL(urlAsString);
        SAXHandler saxHandler = new FilteredSaxHandler(tagsToHandle, handler, -1L);
        return fetchFromUrl(url, saxHandler, progressListener);
    }

    @Override
    public String getFailureMessage() {
        return "Not enough memory to download all documents.";
    }

    private Element fetchFromUrl(URL url, SAXHandler handler, ProgressMonitor progressListener) throws IOException, JDOMException, DatabaseServiceException {
        throttle(url);        
        DownloadProgress progress = new DownloadProgress(progressListener, 0);
        // Must not run on the event dispatch thread, because throttling sleeps and both
        // connections block.
        assert ! EventQueue.isDispatchThread();

        // The URL is requested twice: once here only to inspect the start of the response, and
        // again below for the stream that is parsed.
        checkForErrorPage(url);

        URLConnection connection = url.openConnection();
        InputStream in = openStream(url, connection, progress);
        Element root = parse(handler, in);

        if(NCBIPlugin.DEBUG_OUTPUT) {
            System.out.println("Output from NCBI:\n*********************************\n" + FileUtilities.getTextFromFile(outputFile) + "\n*********************************");
        }
        return root;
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

    private void throwIfErrorPage(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        //check for html page too.
        if(line.length() >= 5) {
            String tag = line.substring(0, 5);

            // A first line starting with a font tag, in any letter case, marks an error page: the
            // rest of the response is read, and the whole text becomes the exception message.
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
     * Delay between windows in seconds and the requests allowed per window. These belong to each
     * instance, while the window state below is static and shared.
     */
    private volatile int delaySeconds =3;
    private volatile int maxBurst = 4;
    private static volatile int requestsInWindow = 0;
    private static volatile long windowEnd = 0;
    private static final Object rateLock = new Object();
    private void throttle(URL url) {
        // spaces requests out by delaySeconds, allowing up to maxBurst requests per window
        long delay;
        // Only computing the delay and updating the window happen under the lock. The sleep
        // happens outside it, so other threads can reserve their own slots meanwhile.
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
                // An interrupted sleep is handed to ErrorUtilities, and the request then goes
                // ahead without finishing the delay.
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
     * Must be called holding rateLock. With delaySeconds 3 and maxBurst 4: a request at 0 ms, past
     * the window end, opens a window ending at 3000 with no delay. One at 500 ms waits
     * 3000-500-3000+1000 = 500 ms, and one at 2500 ms gets a negative value, so 0. Once four
     * requests are counted, the next one waits until the window ends, pushes that end 3000 ms
     * later and restarts the count at 1.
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
    private InputStream openStream(final URL url, URLConnection connection, ProgressMonitor listener) throws IOException {

        // 502 responses and other failures are counted separately, with three attempts each. The
        // third 502 becomes an overloaded-server IOException, and the third other failure is
        // rethrown.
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

                    // Debug-only wrapper that reads one byte at a time and copies each byte into
                    // outputFile.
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
                    // Each retry uses a new connection opened from the url.
                    connection = url.openConnection();
            }
        }

        return null;
    }

    public Element fetchElementFromUrl(String url) throws IOException, JDOMException, DatabaseServiceException {
        // A plain SAXHandler builds the full tree, and no progress monitor is given.
        return fetchFromUrl(new URL(url), new SAXHandler(){}, null);
    }

    /**
     * Takes effect on this instance's next throttle call; the shared window that is already set is
     * not changed.
     */
    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
