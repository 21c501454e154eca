/*
 * Fetches eUtils XML and turns each element with the configured name into a document through the
 * subclass's parseElement. createHandler makes a handler for each batch that passes non-null
 * results to the callback. fetchInto streams the response through UrlJdomRetriever and wraps that
 * handler, so exceptions raised while parsing an element are held until the fetch ends and then
 * rethrown.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.UrlJdomRetriever;

import java.io.IOException;
import java.util.Collections;

import org.jdom.Element;
import org.jdom.JDOMException;

import unnamed.SaxElementHandler;

public abstract class ElementRetriever extends EutilsRetriever {
    private final String elementName;

    protected ElementRetriever(RetrieveCallback callback, String database, boolean summaryMode, String rettype, String elementName) {
        super(callback, database, summaryMode, rettype);
        this.elementName = elementName;
    }

    /**
     * May return null to skip an element, in which case nothing is added.
     */
    abstract public PluginDocument parseElement(Element e) throws DatabaseServiceException, IOException;

    @Override
    protected SaxElementHandler createHandler(final RetrieveCallback callback, FetchBatch batch) {
        return new SaxElementHandler(elementName, getCancelable()) {
            @Override
            public void processElement(Element e) throws DatabaseServiceException, IOException {
                PluginDocument parsedDoc = parseElement(e);
                if (parsedDoc != null) {
                    callback.add(parsedDoc, null);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fetchInto(String request, a listener, SaxElementHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        ErrorCollectingHandler errorColector = new ErrorCollectingHandler(handler);
        new UrlJdomRetriever().fetchElement(request, Collections.singletonList(elementName), errorColector, listener);
        // Errors are rethrown only after fetchElement returns, so later elements are still handled
        // after one fails; only the last error of each kind survives.
        errorColector.rethrowErrors();
    }

}
