/*
 * Downloads a URL's whole response as text and detects a 301 moved page. fetchText reads the page
 * with readUrl and passes the text to MovedLink. When a moved notice is found, it refetches once
 * from the extracted link if running from a distribution, and otherwise throws
 * IllegalArgumentException. The refetched page is not checked again for a further move.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches NCBI pages.
 * <p/>
 * Note: This some times returns pages that NCBI have moved.  We don't know this the first time - we have to then fetch from the location they want us to.  Therefore this method blocks.
 */
public class NcbiPageFetcher {

    /**
     * Private constructor, so callers use only the static methods.
     */
    private NcbiPageFetcher() {
    }

    public static CharSequence fetchText(URL url, RangeProgressListener prog) throws IOException {
        StringBuilder response = readUrl(url, prog);
        MovedLink moved = MovedLink.parseMoved(response);
        if (moved != null) {
            String link = moved.getLink();
            if (Program.isRunningFromADistribution()) {
                url = new URL(link);
                response = readUrl(url, prog);
            } else {
                throw new IllegalArgumentException("NCBI have moved things again.  Look here: " + link);
            }
        }
        return response;
    }

    private static StringBuilder readUrl(URL url, RangeProgressListener prog) throws IOException {
        // Reading blocks until the whole response arrives, so it must not run on the AWT event
        // dispatch thread; the check applies only with assertions enabled.
        assert !EventQueue.isDispatchThread();
        URLConnection urlConnection = url.openConnection();
        // Limits establishing the connection to 5000 ms.
        urlConnection.setConnectTimeout(5 * 1000);
        InputStream urlStream = urlConnection.getInputStream();
        InputStream input = new RangeProgressInputStream(prog, urlStream, 0);
        InputStream in = new BufferedInputStream(input);
        StringBuilder response = new StringBuilder();
        int c;
        // Each byte becomes one char of the same value (0 to 255), so the text matches the bytes
        // one to one.
        while ((c = in.read()) != -1) {
            response.append((char) c);
        }
        return response;
    }

    private static class MovedLink {

        private final String link;

        private MovedLink(String link) {
            this.link = link;
        }

        /**
         * Only the first 100 characters are searched for the marker; shorter texts are searched
         * whole.
         */
        static MovedLink parseMoved(CharSequence text) {
            CharSequence start = text.subSequence(0, Math.min(100, text.length()));
            if (start.toString().contains("301 Moved Permanently")) {
                return new MovedLink(text.toString());
            }
            return null;
        }

        /**
         * Example: for text containing href="abc", the start skips href= plus one quote character,
         * the end is the next double quote, and abc is returned. Throws IllegalStateException when
         * href= or the closing quote is absent.
         */
        String getLink() {
            String hrefString = "href=";
            int pos = link.indexOf(hrefString);
            if (pos == -1) {
                throw new IllegalStateException("No link");
            }
            // skip the opening quote after href=
            int start = pos + hrefString.length() + 1;
            int end = link.indexOf("\"", start);
            if (end == -1) {
                throw new IllegalStateException("Link never ended");
            }
            return link.substring(start, end);
        }
    }
}
