/*
 * Streams an XML response from a URL and turns matching elements into documents for a retrieve
 * callback. The handler from createElementHandler filters the parse for elements named by the
 * query string. It hands each one to the subclass's parseElement and forwards any non-null result.
 * retrieveElements runs the download and parse through that handler, wrapped in an
 * ElementCollector, and calls finish once parsing returns.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.RemoteXmlRetriever;

import java.io.IOException;
import java.util.Collections;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class ElementDocumentRetriever extends DocumentFetcher {


    /**
     * Tag name passed both to the SAX filter and as the only tag given to RemoteXmlRetriever.
     */
    private final String query;

    protected ElementDocumentRetriever(RetrieveCallback callback, String name, boolean cancelable, String description,
                                       String query) {
        super(callback, name, cancelable, description);
        this.query = query;
    }

    public abstract PluginDocument parseElement(Element xmlElement) throws DatabaseServiceException, IOException;

    @Override
    protected NcbiFilteredSaxHandler createElementHandler(final RetrieveCallback callback, IdBatch ids) {
        return new NcbiFilteredSaxHandler(query, getCancelable()) {
            @Override
            public void handleChild(Element child) throws DatabaseServiceException, IOException {
                PluginDocument document = parseElement(child);
                if (document != null) {
                    // A null from parseElement skips that element without notice, and the second
                    // argument is always null here.
                    callback.add(document, null);
                }
            }
        };
    }

    @Override
    protected void retrieveElements(String url, RangeProgressListener progressListener, NcbiFilteredSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        ElementCollector collector = new ElementCollector(handler);
        // Each call builds its own RemoteXmlRetriever, so it runs with the default delay settings,
        // though the request window it throttles against is static and shared by all instances.
        new RemoteXmlRetriever().retrieve(url, Collections.singletonList(query), collector, progressListener);
        collector.finish();
    }

}
