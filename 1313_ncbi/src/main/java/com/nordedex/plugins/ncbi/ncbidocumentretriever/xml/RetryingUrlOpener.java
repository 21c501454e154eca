/*
 * Opens a URL as an OffsetInputStream that skips consumed bytes, retrying with a new connection
 * after an IOException. HTTP 502 failures and other failures are counted separately, and each kind
 * is allowed three attempts. A third 502 becomes an IOException saying the server is overloaded; a
 * third failure of any other kind is rethrown unchanged.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class RetryingUrlOpener {
    private URL url;

    public RetryingUrlOpener(URL url) {
        this.url = url;
    }

    public OffsetInputStream openStream(h offsetProgress, int consumed) throws IOException {
        URLConnection connection = url.openConnection();
        final int retryLimit = 3;
        int http502Errors = 0;
        int otherErrors = 0;
        final String http_502_error_prefix = "Server returned HTTP response code: 502";
        while(http502Errors < retryLimit && otherErrors < retryLimit) {
            try {
                // Skipping happens inside this constructor, so a source that ends during the skip
                // also counts as an other failure.
                return new OffsetInputStream(consumed, offsetProgress, connection.getInputStream(), 0);
            }catch(IOException e) {
                // Java's HttpURLConnection starts its error-code messages this way; a null message
                // counts as an other failure.
                if (e.getMessage() != null && e.getMessage().startsWith(http_502_error_prefix)) {
                    http502Errors++;
                    if (http502Errors == retryLimit) {
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                }  else {
                    otherErrors++;
                    if (otherErrors == retryLimit) {
                        throw e;
                    }
                }
                assert !EventQueue.isDispatchThread();
                // Each retry gets a fresh connection object from the URL rather than reusing the
                // failed one.
                connection = url.openConnection();
            }
        }
        // Unreachable: every pass through the loop either returns or raises a counter, and a
        // counter that reaches the limit throws first.
        throw new IllegalStateException("failed to get input stream but did not throw exception either");
    }
}
