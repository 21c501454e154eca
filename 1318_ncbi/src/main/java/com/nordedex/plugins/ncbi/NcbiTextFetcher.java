/*
 * Downloads a URL's body as text and follows one "301 Moved Permanently" page. fetchText reads
 * through readUrl and asks RedirectPage whether the first 100 characters announce a move; if so,
 * it reads the href target instead. Outside release builds, a move throws an exception that
 * carries the new address. Reads must run off the Swing event thread and report progress to the
 * given listener.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NcbiTextFetcher {
    private NcbiTextFetcher() {}

    public static CharSequence fetchText(URL url, RangeProgressListener cancelable) throws IOException {
        StringBuilder page = readUrl(url, cancelable);
        RedirectPage redirect = RedirectPage.fromPage(page);
        if (redirect != null) {
            String newUrl = redirect.getRedirectUrl();
            if (!BuildInfo.isReleaseBuild()) {
                throw new IllegalArgumentException("NCBI have moved things again.  Look here: " + newUrl);
            }
            // Only one redirect is followed, so a second move notice here is returned as the page
            // text.
            page = readUrl(new URL(newUrl), cancelable);
        }
        return page;
    }

    private static StringBuilder readUrl(URL url, RangeProgressListener cancelable) throws IOException {
        assert !EventQueue.isDispatchThread();
        URLConnection urlConnection = NcbiServerDelay.openConnectionWithDelay(url);
        // Only connecting is limited, to five seconds; no read timeout is set here.
        urlConnection.setConnectTimeout(5000);
        StringBuilder textResult = new StringBuilder();
        try (InputStream is = new ProgressInputStream(cancelable, urlConnection.getInputStream(), 0L);
             BufferedInputStream bis = new BufferedInputStream(is)) {
            int c;
            while ((c = bis.read()) != -1) {
                // Each byte becomes one char of the same value (0 to 255), so multi-byte
                // characters are not decoded.
                final char ch = (char) c;
                try {
                    textResult.append(ch);
                } catch (OutOfMemoryError e) {
                    throw new IOException() {
                        @Override
                        public Throwable getCause() {
                            return e;
                        }
                    };
                }
            }
        }
        return textResult;
    }

    private static class RedirectPage {
        private final String text;

        private RedirectPage(String text) {
            this.text = text;
        }

        static RedirectPage fromPage(CharSequence page) {
            CharSequence beginning = page.subSequence(0, Math.min(page.length(), 100));
            if (beginning.toString().contains("301 Moved Permanently")) {
                return new RedirectPage(page.toString());
            }
            return null;

        }

        String getRedirectUrl() {
            String hrefEq = "href=";
            int i = text.indexOf(hrefEq);
            if (i == -1) {
                throw new IllegalStateException("No link");
            }
            // Skips "href=" and one more character, taken as the opening quote, then reads up to
            // the next double quote; for example, href="abc" gives abc.
            i += hrefEq.length()+1;
            int j = text.indexOf("\"", i);
            if (j == -1) {
                throw new IllegalStateException("Link never ended");
            }
            return text.substring(i, j);
        }
    }
}
