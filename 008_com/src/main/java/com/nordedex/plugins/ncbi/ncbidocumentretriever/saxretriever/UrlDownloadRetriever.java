/*
 * Fetches an NCBI URL, throttles requests across all instances, and streams the response into a
 * SAX handler. download passes through a shared rate limiter (computeDelay under a static lock),
 * then a pre-check that requests the URL once and rejects empty or HTML error replies. Next,
 * openWithRetries opens the stream with bounded retries, and the inherited parseStream parses and
 * closes it. In test runs the downloaded bytes are also copied to a temp file and printed after
 * parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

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

/**
 * Class for retrieving to streams
 */
public class UrlDownloadRetriever extends AbstractSaxRetriever {
    
    @Override
    public String getErrorMessage() {
        return "Not enough memory to download all documents.";
    }
    /**
     * Controls Logs.temp output from throttleRequest: NONE logs nothing, DELAYED_ONLY logs only
     * requests that sleep, and ALL also logs requests sent without delay.
     */
    static LoggingType loggingLevel = LoggingType.NONE;
    enum LoggingType {
        NONE,
        DELAYED_ONLY,
        ALL
    }

    /**
     * Length of one rate-limit window; computeDelay multiplies it by 1000 to get milliseconds.
     */
    private volatile int requestIntervalSeconds = 3;
    /**
     * Number of requests that may start in one window before the next request waits for a new
     * window.
     */
    private volatile int maxBurstRequests = 4;

    /**
     * Static, so the count of requests in the current window is shared by every instance and only
     * changed under rateLimitLock.
     */
    private static volatile int burstCount = 0;

    /**
     * Epoch milliseconds at which the current window ends; 0 means no request has been made yet,
     * so the first call always opens a window with no delay.
     */
    private static volatile long nextAllowedTime = 0;

    private static final Object rateLimitLock = new Object();
    /**
     * Set only in test runs by openWithRetries and read afterwards by downloadUrl to print the
     * captured response.
     */
    private File tempFile;


    public void download(String urlString,
                         RangeProgressListener progressListener,
                         NcbiFilteredSaxHandler filteredHandler) throws IOException, JDOMException,
            DatabaseServiceException {
        downloadUrl(new URL(urlString), progressListener, filteredHandler);
    }

    private void downloadUrl( final URL url,
                              RangeProgressListener progressLoggingListener,
                              final NcbiFilteredSaxHandler handler )
                              throws IOException, JDOMException, DatabaseServiceException
    {
        // sleep if necessary so we don't flood ncbi with requests
        throttleRequest(url);

        // Offset 0 means progress reported by the download stream is passed on without shifting.
        OffsetProgressListener offsetListener = new OffsetProgressListener(progressLoggingListener, 0L);
        
        assert !EventQueue.isDispatchThread();
         
        // The pre-check opens its own connection, so the URL is requested once for the check and
        // again below for the stream that is parsed.
        checkResultsDocument( url );

        // The connection is created before openWithRetries is called; if its first attempt fails,
        // openWithRetries opens a new connection.
        InputStream urlStream = openWithRetries(url, url.openConnection(), offsetListener);

      
        // A DatabaseServiceException is swallowed when the listener reports cancellation, so a
        // cancelled download ends quietly; parseStream has already closed the stream either way.
        try{
            parseStream( urlStream, handler );
        } catch( DatabaseServiceException e ) {
            if( !progressLoggingListener.isCanceled() ) {
                throw(e);
            }
        }

        if(TestGeneious.isRunningTest()) {
            System.out.println("Output from NCBI:\n*********************************\n" + FileUtilities.getTextFromFile(tempFile) + "\n*********************************");
        }
    }

    /**
     * Reads up to the first non-empty line: an HTML error reply is thrown as an error, and a body
     * with only blank lines or no lines means NCBI produced no results.
     */
    private void checkResultsDocument ( URL url ) throws IOException, DatabaseServiceException {
        InputStream urlStream = url.openConnection().getInputStream();
        BufferedReader reader = new BufferedReader( new InputStreamReader( urlStream ) );
        String firstLine = reader.readLine();
        while( firstLine != null ) {
            if( firstLine.length() > 0 ) {
                checkForHtmlError(reader, firstLine);
                return;

            }
            firstLine = reader.readLine();
        }
        throw new DatabaseServiceException( "NCBI failed to create a results document.",  false);
    }

    private void checkForHtmlError(BufferedReader reader, String firstLine) throws IOException, DatabaseServiceException {
        // The five-character length check guards substring; the rest of the reply is read so the
        // exception carries the whole HTML body.
        if(firstLine.length() >= 5 &&
                firstLine.substring(0, 5).equalsIgnoreCase("<font")) {
            StringBuilder htmlResponse = new StringBuilder(firstLine).append("\n");
            String htmlLine;
            while ((htmlLine = reader.readLine()) != null) {
                htmlResponse.append(htmlLine).append("\n");
            }
            throw new DatabaseServiceException(htmlResponse.toString(), false);
        }
    }

    /**
     * The delay is computed inside the lock but the sleep happens outside it, so other threads can
     * reserve their slots while this one waits.
     */
    private void throttleRequest( URL url ) {
        long delay;
        synchronized (rateLimitLock) {
            delay = computeDelay();
        }

        if (delay > 0) {
            if (loggingLevel != LoggingType.NONE) {
                Logs.temp("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted sleep is reported through the talkback dialog, and the request
                // then goes ahead without waiting out the rest of the delay.
                ErrorUtilities.displayTalkbackDialog(e);
            }
            if (loggingLevel != LoggingType.NONE) {
                Logs.temp("finished delaying request: " + url);
            }
        } else if(loggingLevel == LoggingType.ALL) {
            Logs.temp("Requesting url: " + url);
        }
    }

    /**
     * Compute the delay necessary to issue this request and also update the
     * global data about the last request time.  Must be called while holding
     * the rate limit lock.
     *
     * @return delay time in milliseconds
     */
    private long computeDelay() {
        // With a 3 s interval and a burst of 4: a call at t=0 opens a window (delay 0, next=3000),
        // a call at t=100 gets delay 900, two calls at t=1000 get 0, and a fifth call at t=1000
        // waits 2000 ms and moves next to 6000.
        long delay;
        long currentTime = System.currentTimeMillis();
        if (currentTime < nextAllowedTime) {
            if (burstCount < maxBurstRequests) {
                // nextAllowedTime minus the interval is the window start, so burst requests wait
                // until one second after the window opened and never earlier than now.
                delay = nextAllowedTime - currentTime - requestIntervalSeconds * 1000 + 1000;
                if (delay < 0)
                    delay = 0;
                burstCount++;
            } else {
                // The burst is used up, so this request waits for the window end and starts the
                // next window, which is counted as its first request.
                delay = nextAllowedTime - currentTime;
                nextAllowedTime += requestIntervalSeconds * 1000;
                burstCount = 1;
            }
        } else {
            delay = 0;
            nextAllowedTime = currentTime + requestIntervalSeconds * 1000;
            burstCount = 1;
        }
        return delay;
    }

    /**
     * 502 replies and other IOExceptions are counted separately, each allowing three attempts;
     * retries run immediately, with no throttling or pause between them.
     */
    private InputStream openWithRetries(final URL url, URLConnection urlConnection, RangeProgressListener progressLoggingListener) throws IOException {
        final int maxRetries = 3;
        int retriesFor502 = 0;
        int retriesForOther = 0;

        final String busyErrorString = "Server returned HTTP response code: 502";
        // Each counter throws as soon as it reaches maxRetries, so the loop ends only through a
        // return or a throw.
        while (retriesFor502 < maxRetries && retriesForOther < maxRetries) {
            try {
                final RangeProgressInputStream downloadStream = new RangeProgressInputStream(progressLoggingListener, urlConnection.getInputStream(), 0);
                
                // Outside tests the progress-reporting stream is returned directly; the temp-file
                // copy below is made only in test runs.
                if(!TestGeneious.isRunningTest()) {
                    return downloadStream;
                }

                tempFile = FileUtilities.createTempFile("ncbi", ".out", true);
                final FileOutputStream fileOut = new FileOutputStream(tempFile);
                // Only read() is overridden, so the inherited bulk reads go through it and every
                // byte the parser consumes is also written to the temp file.
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        int result = downloadStream.read();
                        fileOut.write(result);
                        return result;
                    }
                };
            } catch (IOException e) {
                // HttpURLConnection reports a 502 status with this message text; after the third
                // such failure the user gets an overload message in place of the original
                // exception.
                if (e.getMessage().startsWith(busyErrorString)) {
                    if (++retriesFor502 == maxRetries) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else {
                    if (++retriesForOther == maxRetries) {
                        throw e;
                    }
                }
                assert !EventQueue.isDispatchThread();
                // A fresh connection is opened for the next attempt rather than reusing the one
                // that failed.
                urlConnection = url.openConnection();
            }
        }
        return null;
    }
}
