/*
 * Parses XML from an input stream supplied at construction, passing elements named in the tag list
 * to the element handler.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class StreamXmlRetriever extends XmlRetriever {
    /**
     * Read by a retrieve call, after which parse attempts to close it, so an instance serves a
     * single retrieve.
     */
    private final InputStream stream;

    public StreamXmlRetriever(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public Element retrieve(String url, List<String> tags, FilteredSaxHandler.ElementHandler handler, RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {
        // No address is used, because the stream is the only source.
        assert url == null;
        return fetch(new FilteredSaxHandler(tags, handler, -1), progressListener);
    }

    @Override
    public String getOutOfMemoryMessage() {
        return "not enough memory to load all documents.";
    }

    private Element fetch(SAXHandler handler, RangeProgressListener listener) throws IOException, JDOMException, DatabaseServiceException {
        // Offset 0 means progress updates reach the listener with a maximum of 0, and a null
        // listener is allowed.
        RangeProgressListener offsettingListener = new OffsetProgressListener(listener, 0);
        InputStream is = new RangeProgressInputStream(offsettingListener, stream, 0);
        return parse(handler, is);

    }
}
