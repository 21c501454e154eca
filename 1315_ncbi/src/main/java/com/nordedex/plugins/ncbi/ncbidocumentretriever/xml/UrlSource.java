/*
 * Downloads XML from a URL and parses it, either in full or filtered by element name. A
 * StreamProvider, when one exists, may supply the stream. Otherwise the stream comes from
 * NcbiDownloader. In debug mode the raw response is wrapped for caching and printed after parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.NcbiDownloader;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ProgressTracker;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.StreamProvider;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class UrlSource extends DocumentSource {

    @Override
    public Element fetchFiltered(String location, List<String> elementNames, FilteredSaxHandler.ElementHandler callback, h urlProgress) throws IOException, JDOMException, DatabaseServiceException {
        URL url = new URL(location);
        return parseUrl(url, new FilteredSaxHandler(elementNames, callback, -1), urlProgress);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "Not enough memory to download all documents.";
    }

    private Element parseUrl(URL url, SAXHandler handler, h progress) throws IOException, JDOMException, DatabaseServiceException {
        ProgressTracker tracker = new ProgressTracker(progress, 0);
        // The download blocks, so it must not run on the Swing event dispatch thread.
        assert (!EventQueue.isDispatchThread());
        InputStream in = null;
        StreamProvider provider = StreamProvider.getInstance();
        // Either a missing provider or a null stream from the provider falls through to the
        // download below.
        if (provider != null) {
            in = provider.openStream(url);
        }

        if (in == null) {
            in = NcbiDownloader.downloadToStream(url, tracker, 0);
        }

        // The caching wrapper sits between download and parser so the bytes parsed are the bytes
        // printed.
        CachingInputStream cacheStream = new CachingInputStream(in);
        Element root = parse(handler, cacheStream);
        // Printed only after parsing succeeds. If parse throws, this line is never reached.
        cacheStream.printCachedOutput();
        return root;
    }

    @Override
    public Element fetch(String location) throws IOException, JDOMException, DatabaseServiceException {
        URL url = new URL(location);
        // Builds the full tree with no progress listener.
        return parseUrl(url, new SAXHandler() {
        }, null);
    }
}
