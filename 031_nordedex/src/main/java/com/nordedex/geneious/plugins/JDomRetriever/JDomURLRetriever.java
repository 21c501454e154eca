/*
 * Fetches XML from a URL and limits how often requests go out. The response is streamed through a
 * SAX builder that either hands matching elements to a caller's handler or, through fetchElement,
 * builds the whole document. The throttling state, a window end time and a request count, is
 * static and guarded by one lock, so every instance shares it, while delaySeconds and maxRequests
 * belong to each instance. Each fetch first reserves its slot under the lock and sleeps outside
 * it. It then opens the connection, tries up to three times on an HTTP 502, and parses.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JDomURLRetriever implements AbstractJDomRetriever {

    public void retrieve(String url, List ancestryStrings, JDomRetrieverSaxHandler$ElementHandler handler, RangeProgressListener listener)
            throws IOException, JDOMException {
        // Elements that match ancestryStrings go to handler during parsing; the root that
        // fetchAndParse returns is not used here.
        JDomRetrieverSaxHandler saxHandler = new JDomRetrieverSaxHandler(ancestryStrings, handler);

        fetchAndParse(new URL(url), saxHandler, listener);
    }

    private Element fetchAndParse(URL url, final SAXHandler handler, final RangeProgressListener listener)
            throws IOException, JDOMException {
        long delay = 0;

        // Slots are handed out in windows of delaySeconds. The first request opens a window, later
        // ones wait until one second after its start, and each window allows up to maxRequests.
        // With 3 s and 4 requests, a call 500 ms into the window waits 2500 - 3000 + 1000 = 500
        // ms. At 1500 ms the result is negative and is clamped to 0. A fifth call at 2000 ms finds
        // the count at 4, waits the 1000 ms that are left, and opens the next window with a count
        // of 1.
        synchronized (lock) {
            long time = System.currentTimeMillis();
            if (time < nextRequestTime) {
                if (requestsInWindow < maxRequests) {
                    delay = (nextRequestTime - time) - delaySeconds * 1000 + 1000;  // plus 1 seconds to be nice to NCBI
                    if (delay < 0) {
                        delay = 0;
                    }
                    requestsInWindow++;
                } else {
                    delay = nextRequestTime - time;
                    nextRequestTime += delaySeconds * 1000;
                    requestsInWindow = 1;
                }
            } else {
                // Once the window has passed, or on the first request because nextRequestTime
                // starts at 0, a new window opens at the current time with no wait.
                nextRequestTime = time + delaySeconds * 1000;
                requestsInWindow = 1;
            }
        }

        // The sleep happens outside the lock, so other threads can reserve their own slots in the
        // meantime.
        if (delay > 0) {
            // DELAYED_ONLY and ALL both log delays; only ALL logs requests that are sent without a
            // delay.
            if (loggingType != JDomURLRetriever$LoggingType.NONE) {
                Logs.logMessage("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                ErrorUtilities.handleException(e);
            }
            if (loggingType != JDomURLRetriever$LoggingType.NONE) {
                Logs.logMessage("finished delaying request: " + url);
            }
        } else {
            if (loggingType == JDomURLRetriever$LoggingType.ALL) {
                Logs.logMessage("Requesting url: " + url);
            }
        }

        SAXBuilder saxBuilder = new SAXBuilder() {
            public SAXHandler createContentHandler() {
                return handler;
            }
        };
        saxBuilder.setValidation(false);
        saxBuilder.setEntityResolver(new EntityResolver() {
            // every external entity resolves to empty content
            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.logFine("resolve =" + publicId + " system =" + systemId);
            return new InputSource(new StringReader(""));
            }
        });
        saxBuilder.setExpandEntities(false);
        Logs.logFine("opening connection to " + url);
        URLConnection conn = url.openConnection();
        Logs.logFine("requesting content length");
        long length = 0L;
        Logs.logFine("length =" + length);
        RangeProgressListener listener2 = new RangeProgressListener() {
            public void progress(long value, long max) {
                if (listener != null) {
                    // Progress is always reported with max 0, which RangeProgressListener reads as
                    // no known maximum.
                    listener.progress(value, 0);
                }
            }

            public boolean isCancelled() {
                if (listener != null) {
                    return listener.isCancelled();
                }
                return false;
            }

            public void complete() {
                if (listener != null) {
                    listener.complete();
                }
            }
        };

        ProgressInputStream pis = null;
        int countdown = 0;
        int maxRetries = 3;
        String error_string = "Server returned HTTP response code: 502";
        // countdown counts attempts, so getInputStream is called at most maxRetries (3) times, and
        // the loop stops as soon as one call returns a stream.
        while (pis == null && countdown++ < maxRetries) {
            try {
                pis = new ProgressInputStream(listener2, conn.getInputStream());
            } catch (IOException e) {
                // Only IOExceptions whose message starts with the HTTP 502 text are retried. Any
                // other is rethrown at once, and a 502 on the last attempt becomes the overload
                // message.
                if (e.getMessage().startsWith(error_string)) {
                    // were we the last attempt?
                    if (countdown == maxRetries) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else {
                    throw e;
                }
            }
        }

        try {
            Document doc = saxBuilder.build(pis);
            return doc.getRootElement();
        } catch (JDOMParseException jdopex) {
            // Asks the same connection for its input stream again so the response can be logged
            // line by line before the parse error is rethrown.
            pis = new ProgressInputStream(listener2, conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(pis));
            String text = reader.readLine();
            while (text != null) {
                Logs.logMessage("text =" + text);
                text = reader.readLine();
            }
            throw jdopex;
        }
    }

    public Element fetchElement(String theUrl)
            throws IOException, JDOMException {
        // A plain SAXHandler builds the complete tree, so the root returned here holds every
        // element. The null listener makes the wrapping listener report nothing and never cancel.
        return fetchAndParse(new URL(theUrl), new SAXHandler() {

        }, null);
    }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public void setMaxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    /**
     * Seconds per throttling window and requests allowed per window. They are read under the
     * shared lock but set per instance.
     */
    private volatile int delaySeconds = 3;
    private volatile int maxRequests = 4;

    public int getDelaySeconds() {
        return delaySeconds;
    }
    
    /**
     * Static, so this one setting controls the logging of every instance.
     */
    public static JDomURLRetriever$LoggingType loggingType = JDomURLRetriever$LoggingType.NONE;

    /**
     * The window's request count and end time are shared by all instances and are changed only
     * inside synchronized(lock).
     */
    private static volatile int requestsInWindow = 0;
    private static volatile long nextRequestTime = 0;

    private static final Object lock = new Object();

}
