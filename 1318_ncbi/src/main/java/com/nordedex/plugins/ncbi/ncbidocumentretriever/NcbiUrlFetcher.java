/*
 * Opens input streams for NCBI URLs. fetchWithRetries first probes the URL with checkUrl, which
 * turns a missing resource, a 502/503, a 429, an empty body or an HTML error page into an
 * exception. It then opens a fresh connection and retries failures, with separate budgets for
 * 502/503, for 429 and for other I/O errors. fetch makes the same call but turns
 * DatabaseServiceException into IOException. Every connection is opened through NcbiServerDelay.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.DownloadProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.PrefixReadingInputStream;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Handles fetching URLs from the NCBI server.  Retries whenever the server responds with 502, 503 or 429 HTTP
 * responses or another I/O error occurs.
 */
public class NcbiUrlFetcher {
    /**
     * These are the message prefixes HttpURLConnection uses for these status codes. The code
     * matches them with startsWith because the message goes on with the URL.
     */
    private static String rateLimitMessage = "Server returned HTTP response code: 429";
    private static String badGatewayMessage = "Server returned HTTP response code: 502";
    private static String unavailableMessage = "Server returned HTTP response code: 503";


    public static PrefixReadingInputStream fetch(URL url, DownloadProgressListener progressListener, int batchNumber) throws IOException {
        try {
            return fetchWithRetries(url, progressListener, batchNumber);
        } catch (DatabaseServiceException e) {
            // Only the cause of the DatabaseServiceException is carried into the IOException.
            throw new IOException(e.getCause());
        }
    }
    public static PrefixReadingInputStream fetchWithRetries(URL url, DownloadProgressListener progressListener, int batchNumber) throws IOException, DatabaseServiceException {
        int maxTries = 3;
        int retries503 = 0;
        int retriesOther = 0;
        int retries429 = 0;

        // The probe uses its own connection, so a URL that passes costs two requests. Errors found
        // by the probe are thrown at once, without any retry.
        checkUrl(url);

        // Each counter allows three failures of its own kind, so mixed failures allow more
        // attempts. For example, two 503s, two 429s and two other errors make six failed attempts,
        // and a seventh failure of any kind then throws.
        while (retries503 < maxTries && retriesOther < maxTries && retries429 < maxTries) {
            try {
                URLConnection conn = NcbiServerDelay.openConnectionWithDelay(url);
                return new PrefixReadingInputStream(batchNumber, progressListener, conn.getInputStream(), 0);
            } catch (IOException e) {
                // 502 and 503 share one counter and one message.
                if (e.getMessage() != null && (e.getMessage().startsWith(badGatewayMessage) || e.getMessage().startsWith(unavailableMessage))) {
                    retries503++;
                    if (retries503 == maxTries) {
                        throw new IOException("The NCBI server is overloaded or unavailable right now.  Try again later.");
                    }
                } else if (e.getMessage() != null && e.getMessage().startsWith(rateLimitMessage)) {
                    retries429++;
                    if (retries429 == maxTries) {
                        throw new IOException(getTooManyRequestsMessage());
                    }
                } else {
                    retriesOther++;
                    if(retriesOther == maxTries) {
                        // The third failure of another kind is rethrown unchanged.
                        throw e;
                    }
                }
            }
            // With assertions enabled, a retry on the Swing event dispatch thread fails here.
            assert !EventQueue.isDispatchThread();
        }
        throw new IllegalStateException("failed to get input stream but did not throw exception either");
    }

    private static void checkUrl(URL url) throws IOException, DatabaseServiceException {
        URLConnection conn = NcbiServerDelay.openConnectionWithDelay(url);
        InputStream inputStream;
        try{
            inputStream = conn.getInputStream();
        } catch (FileNotFoundException fileNotFound){
            // HttpURLConnection reports a missing resource, such as a 404, with
            // FileNotFoundException.
            throw new DatabaseServiceException("URL does not exist: "+conn.getURL(), true);
        } 
        catch (IOException e) {
            if(e.getMessage() != null && (e.getMessage().startsWith(badGatewayMessage) || e.getMessage().startsWith(unavailableMessage))) {
                throw new DatabaseServiceException("The NCBI server is overloaded or unavailable right now. Try again later.\nThe server returned: " + e.getMessage(), true);
            } else if(e.getMessage() != null && e.getMessage().startsWith(rateLimitMessage)) {
                throw new IOException(getTooManyRequestsMessage());
            }
            throw e;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String fline = reader.readLine();
        // Skips leading blank lines so that the first line with content decides the HTML check. A
        // body of only blank lines counts as no result.
        while(fline != null) {
            if(fline.length() > 0) {
                break;   //skip blank lines
            }
            fline = reader.readLine();
        }
        if(fline != null) {
            checkForHtmlError(reader, fline);
        }
        else {
            throw new DatabaseServiceException("NCBI failed to create a results document.", false);
        }
    }

    private static String getTooManyRequestsMessage() {
        // The advice differs depending on whether an NCBI API key is set.
        return "NCBI received too many requests "+(NCBIProperties.hasApiKey() ? "with your API Key. Try again later." :
                "from your IP. Set an NCBI Key to increase your maximum number of requests and to avoid restrictions based on the IP address. You can generate a key in your NCBI account online, and add this key in the Geneious preferences under \"NCBI\".");
    }

    private static void checkForHtmlError(BufferedReader reader, String fline) throws IOException, DatabaseServiceException {
        // The length is checked first so a short line cannot make substring fail. Only a first
        // line starting with "<font", in any letter case, counts as an error page, and the whole
        // page text becomes the exception message.
        if (fline.length() >= 5 && fline.substring(0,5).equalsIgnoreCase("<font")){
                //parse html error response
                StringBuilder builder = new StringBuilder(fline).append("\n");
                //read rest of html
                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String text = builder.toString();
                throw new DatabaseServiceException(text, false);
            }
    }

}
