/*
 * Parses XML from an InputStream given to the constructor; ids are not used, and both parse
 * methods assert that id is null. The filtered parse uses a FilteredSaxHandler for the given ids,
 * and the plain one uses a default SAXHandler. Either way the stream is wrapped in g, with an
 * OffsetProgressListener at offset 0, before it reaches the inherited parseStream.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class StreamRetriever extends ElementRetriever {
    private final InputStream stream;

    public StreamRetriever(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public Element parse(String id, List<String> verifiedIds, FilteredSaxHandler.ElementHandler elementHandler, h progress) throws IOException, JDOMException, DatabaseServiceException {
        assert id == null;
        FilteredSaxHandler saxHandler = new FilteredSaxHandler(verifiedIds, elementHandler, -1);
        return parseStream(saxHandler, progress);
    }


    @Override
    public Element parse(String id) throws IOException, JDOMException, DatabaseServiceException {
        assert id == null;
        // The cast selects the private overload taking an h; a bare null would be ambiguous with
        // the inherited parseStream(SAXHandler, InputStream).
        return parseStream(new SAXHandler(), (h) null);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "not enough memory to load all documents.";
    }

    /**
     * Overloads the inherited parseStream: it adds the progress wrapper, then hands the wrapped
     * stream to the inherited method.
     */
    private Element parseStream(SAXHandler handler, final h progress) throws IOException, JDOMException, DatabaseServiceException {
        OffsetProgressListener offsetProgress = new OffsetProgressListener(progress, 0);
        InputStream progressStream = new g(offsetProgress, stream, 0);
        return parseStream(handler, progressStream);
    }
}
