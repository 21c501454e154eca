/*
 * Downloads a URL's content as text and follows at most one redirect page. If the first 100
 * characters contain "301 Moved Permanently", the first href link on the page is fetched instead,
 * unless RedirectPolicy forbids redirects, in which case an IllegalArgumentException carries the
 * link. Reading must happen off the event dispatch thread and reports progress through a
 * ProgressInputStream.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.RedirectPolicy;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressReporter;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an URL, handling NCBI redirects.
 */
public class UrlContentFetcher {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private UrlContentFetcher() {

    }

    public static CharSequence fetchContent(URL url, ProgressReporter progress) throws IOException {
        StringBuilder result = readUrl(url, progress);
        RedirectPage page = RedirectPage.parseRedirect(result);
        if(page != null) {
            String link = page.getLink();
            if(!RedirectPolicy.allowRedirects()) {
                throw new IllegalArgumentException("NCBI have moved things again.  Look here: " + link);
            }
            // The second download is returned as is, without checking it for another redirect.
            result = readUrl(new URL(link), progress);
        }
        return result;
    }

    private static StringBuilder readUrl(URL url, ProgressReporter progress) throws IOException {
        // This check runs only when assertions are enabled.
        assert !EventQueue.isDispatchThread();
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(5000);
        ProgressInputStream stream = new ProgressInputStream(progress, connection.getInputStream(), 0L);
        BufferedInputStream in = new BufferedInputStream(stream);
        int charById;
        final StringBuilder result = new StringBuilder();
        while((charById = in.read()) != -1) {
            try {
                // Each byte becomes one char from 0 to 255, so a two-byte UTF-8 character yields
                // two chars.
                result.append((char) charById);
            } catch (final OutOfMemoryError ex) {
                // Wraps the OutOfMemoryError so callers see it as an IOException whose getCause
                // returns the error.
                throw new IOException() {
                    @Override
                    public Throwable getCause() {
                        return ex;
                    }
                };
            }
        }
        return result;
    }

    private static class RedirectPage {
        private final String location;

        private RedirectPage(String location) {
            this.location = location;
        }

        static RedirectPage parseRedirect(CharSequence charSequence) {
            String redirectSearch = "301 Moved Permanently";
            // Content shorter than 100 characters is searched whole; empty content gives no match
            // and null.
            String start = charSequence.subSequence(0, Math.min(100, charSequence.length())).toString();
            if(start.contains(redirectSearch)) {
                return new RedirectPage(charSequence.toString());
            }

            return null;
        }

        String getLink() {
            String startSearch = "href=";
            int start = location.indexOf(startSearch);
            if(start == -1) {
                throw new IllegalStateException("No link");
            }
            start += startSearch.length() + 1;
            int end = location.indexOf("\"", start);
            if(end == -1) {
                throw new IllegalStateException("Link never ended");
            }
            return location.substring(start, end);
        }
    }
}
