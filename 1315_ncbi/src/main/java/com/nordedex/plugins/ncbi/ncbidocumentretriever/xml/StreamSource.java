/*
 * Parses XML from one stream supplied at construction, either in full or filtered by element name.
 * The location argument is not used and must be null. parseStream closes the stream, so each
 * instance can be fetched only once.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class StreamSource extends DocumentSource {

    private final InputStream stream;

    public StreamSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public Element fetchFiltered(String location, List<String> elementNames, FilteredSaxHandler.ElementHandler callback, h urlProgress) throws IOException, JDOMException, DatabaseServiceException {
        // The data comes from the stored stream, so a location would have no meaning here.
        assert (location == null);
        return readStream(new FilteredSaxHandler(elementNames, callback, -1), urlProgress);
    }

    @Override
    public Element fetch(String location) throws IOException, JDOMException, DatabaseServiceException {
        assert (location == null);
        // No progress listener is given, so progress is not reported for full-tree fetches.
        return readStream(new SAXHandler(), null);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "not enough memory to load all documents.";
    }

    private Element readStream(SAXHandler handler, h urlProgress) throws IOException, JDOMException, DatabaseServiceException {
        // The tracker is given a total of 0 because the length of the stream is not known here.
        ProgressTracker tracker = new ProgressTracker(urlProgress, 0);
        return parse(handler, new com.nordedex.geneious.plugins.g(tracker, stream, 0));
    }
}
