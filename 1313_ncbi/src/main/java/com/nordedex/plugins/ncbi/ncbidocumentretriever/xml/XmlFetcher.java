/*
 * Downloads XML from a URL and parses it into a JDOM element. fetchUrl first waits through
 * NcbiServerDelay. It then makes one request only to inspect the first non-empty line, rejecting
 * an HTML font error page or an empty response. Next it opens the URL again through
 * RetryingUrlOpener, wraps the stream in a LoggingInputStream, and parses it with the filtered or
 * default handler. The log is printed only after a parse that did not throw.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class XmlFetcher extends ElementRetriever {

    @Override
    public Element parse(String urlString, List<String> verifiedIds, FilteredSaxHandler.ElementHandler elementHandler, h progress) throws IOException, JDOMException, DatabaseServiceException {
        // A malformed string fails here with MalformedURLException, which is an IOException.
        URL url = new URL(urlString);
        SAXHandler saxHandler = new FilteredSaxHandler(verifiedIds, elementHandler, -1);
        return fetchUrl(url, saxHandler, progress);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "Not enough memory to download all documents.";
    }

    private Element fetchUrl(URL url, SAXHandler handler, final h progress) throws IOException, JDOMException, DatabaseServiceException {
        NcbiServerDelay.delayBeforeRequest(url);
        OffsetProgressListener offsetProgress = new OffsetProgressListener(progress, 0);

        // Network calls follow, so this must not run on the Swing event thread; only an assertion
        // checks it.
        assert !EventQueue.isDispatchThread();
        // This check makes its own request, separate from the one that is parsed below.
        checkForErrorPage(url);

        RetryingUrlOpener retryingUrlOpener = new RetryingUrlOpener(url);
        // No bytes are skipped, because this is a fresh download.
        InputStream stream = retryingUrlOpener.openStream(offsetProgress, 0);
        stream = new LoggingInputStream(stream);
        Element element = parseStream(handler, stream);
        ((LoggingInputStream) stream).printLog();
        return element;
    }

    private void checkForErrorPage(URL url) throws IOException, DatabaseServiceException {

        InputStream connectionStream = url.openConnection().getInputStream();

        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(connectionStream));

        // Blank lines are passed over; the first non-empty line is checked and the loop stops,
        // leaving line non-null.
        for (line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.length() > 0) {
                throwIfFontError(reader, line);
                break;
            }
        }
        if (line == null) {  //this should only happen if no non-empty line was found
            throw new DatabaseServiceException("NCBI failed to create a results document.", false);
        }

    }

    private void throwIfFontError(BufferedReader reader, String line) throws IOException, DatabaseServiceException {
        // A line shorter than five characters cannot hold the prefix, and substring(0, 5) would
        // throw on it.
        if (line.length() < 5) {
            return;
        }
        // The match ignores case, so "<FONT color=red>" matches; the rest of the response is then
        // read into the exception message one line at a time.
        if (line.substring(0, 5).equalsIgnoreCase("<font")) {
            StringBuilder error = new StringBuilder(line).append("\n");
            String nextLine;
            while ((nextLine = reader.readLine()) != null)
                error.append(nextLine).append("\n");
            throw new DatabaseServiceException(error.toString(), false);
        }
    }

    @Override
    public Element parse(String id) throws IOException, JDOMException, DatabaseServiceException {
        // The plain parse uses an unfiltered handler and reports no progress.
        return fetchUrl(new URL(id), new SAXHandler() {
        }, null);
    }


}
