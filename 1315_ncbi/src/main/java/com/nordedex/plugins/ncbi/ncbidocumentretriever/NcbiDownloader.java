/*
 * Downloads an NCBI URL in full to a temp file, checks the file for an NCBI error page, then
 * serves it as a SkippingInputStream. Failed connections are retried with three separate counters,
 * one for server errors, one for rate limiting and one for anything else. Each counter allows
 * three failures before the download ends with an exception. A missing URL fails at once.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.SkippingInputStream;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class NcbiDownloader {

    /**
     * HTTP failures are recognised by the start of the IOException message raised for these status
     * codes.
     */
    private static final String TOO_MANY_REQUESTS_MESSAGE = "Server returned HTTP response code: 429";

    private static final String BAD_GATEWAY_MESSAGE = "Server returned HTTP response code: 502";
    private static final String UNAVAILABLE_MESSAGE = "Server returned HTTP response code: 503";
    private static final String SERVER_ERROR_MESSAGE = "Server returned HTTP response code: 500";


    /**
     * Same as downloadToStream, but a server-response error is reported as an IOException wrapping
     * that error's cause.
     */
    public static SkippingInputStream openStream(URL url, com.nordedex.geneious.plugins.h progressListener, int expectedErrors) throws IOException {
        try {
            return downloadToStream(url, progressListener, expectedErrors);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getCause());
        }
    }

    /**
     * Downloads the result of the given URL to a temp file, then creates an input stream to it.
     * @param url The URL to download
     * @param progressListener listener for reporting progress and cancelling
     * @param expectedErrors passed on to the returned stream
     * @return An input stream to the url
     * @throws IOException if there's an error connecting to the server,
     * @throws DatabaseServiceException if there's an error on the server's response
     */
    public static SkippingInputStream downloadToStream(URL url, com.nordedex.geneious.plugins.h progressListener, int expectedErrors) throws IOException, DatabaseServiceException {
        File tempFile = downloadToTempFile(url);
        checkResultFile(tempFile);
        return new SkippingInputStream(expectedErrors, progressListener, new FileInputStream(tempFile), 0L);
    }

    private static File downloadToTempFile(URL url) throws IOException, DatabaseServiceException {
        // Example: failures 502, 429, 503, 500 bring serverError to 3 on the fourth try and throw
        // the overloaded message, while tooManyRequestsError has only reached 1.
        int serverError = 0, otherError = 0, tooManyRequestsError = 0, maxErrors = 3;
        File tempFile = FileUtilities.createTempFile("ncbiQuery", ".query", false);
        while (serverError < maxErrors && otherError < maxErrors && tooManyRequestsError < maxErrors) {
            try {
                // Success leaves the loop; a failed try runs again and copies into the same temp
                // file.
                FileUtils.copyInputStreamToFile(NcbiServerDelay.openConnection(url).getInputStream(), tempFile);
                break;
            } catch (FileNotFoundException e) {
                throw new DatabaseServiceException("URL does not exist: " + StringUtilities.trimToLength(url.toString(), 10000, true), true);
            } catch (IOException e) {
                if (e.getMessage() != null && (e.getMessage().startsWith(BAD_GATEWAY_MESSAGE) || e.getMessage().startsWith(UNAVAILABLE_MESSAGE) || e.getMessage().startsWith(SERVER_ERROR_MESSAGE))) {
                    if (++serverError == maxErrors) {
                        throw new IOException("The NCBI server is overloaded or unavailable right now. Try again later.");
                    }
                } else if (e.getMessage() != null && e.getMessage().startsWith(TOO_MANY_REQUESTS_MESSAGE)) {
                    if (++tooManyRequestsError == maxErrors) {
                        throw new IOException(tooManyRequestsMessage());
                    }
                } else {
                    if (++otherError == maxErrors) {
                        throw e;
                    }
                }
                // With assertions enabled, checks that this blocking retry loop is not running on
                // the Swing event dispatch thread.
                assert !EventQueue.isDispatchThread();
            }
        }
        if (serverError >= maxErrors || otherError >= maxErrors || tooManyRequestsError >= maxErrors) {
            throw new IllegalStateException("Failed to get input stream but did not throw exception either, url was: " + StringUtilities.trimToLength(url.toString(), 10000, true));
        }
        return tempFile;
    }

    /**
     * Skips leading blank lines and lets the first non-empty line decide; a file with no non-empty
     * line counts as NCBI producing no results document.
     */
    private static void checkResultFile(File tempFile) throws IOException, DatabaseServiceException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));) {
            String line = reader.readLine();
            while (line != null) {
                if (line.length() > 0) {
                    throwIfHtmlError(reader, line);
                    return;
                }
                line = reader.readLine();
            }
            throw new DatabaseServiceException("NCBI failed to create a results document.", false);

        }
    }

    private static String tooManyRequestsMessage(){
        // The wording depends on whether an NCBI API key is configured.
        return "NCBI received too many requests " + (
                NCBIProperties.hasApiKey()? "with your API Key. Try again later." : "from your IP. Set an NCBI Key to increase your maximum number of requests and to avoid restrictions" +
                        " based on the IP address. You can generate a key in your NCBI account online, and add this key in the Geneious preferences under \"NCBI\"."
        );
    }


    private static void throwIfHtmlError(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        // An error page is recognised only by a first non-empty line that starts with "<font" in
        // any case; the rest of the file is then appended to the exception message.
        if (line.length() >= 5 && line.substring(0,5).equalsIgnoreCase("<font")) {
            StringBuilder error = new StringBuilder(line).append("\n");
            while ((line = reader.readLine()) != null) {
                error.append(line).append("\n");
            }
            throw new DatabaseServiceException(error.toString(), false);
        }
    }

}
