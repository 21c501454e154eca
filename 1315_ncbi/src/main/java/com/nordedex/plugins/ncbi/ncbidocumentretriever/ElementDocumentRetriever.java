package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.ElementProcessor;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.UrlSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Base-class for document retrievers that pull in xml and need to parse it into a document.
 */
public abstract class ElementDocumentRetriever extends QueryRetriever {

    private final List<String> elementNames;

    protected ElementDocumentRetriever(RetrieveCallback callback,
                               String eUtilsName,
                               boolean isNucleotide,
                               String dbIdDelimiter,
                               String elementName) {
        // A single name is wrapped in an immutable list, so both constructors end up with a list
        // of names.
        this(callback, eUtilsName, isNucleotide, dbIdDelimiter, Collections.singletonList(elementName));
    }

    protected ElementDocumentRetriever(RetrieveCallback callback,
                               String eUtilsName,
                               boolean isNucleotide,
                               String dbIdDelimiter,
                               List<String> elementNames) {
        super(callback, eUtilsName, isNucleotide, dbIdDelimiter);
        this.elementNames = elementNames;
    }

    /**
     * Parse the given xml document to create a Document (or subclass).  If it can't be parsed return null instead
     * @param element The xml element to parse
     * @return A document for the xml, or null if it couldn't be parsed.
     * @throws DatabaseServiceException if there was a problem parsing the document
     * @throws java.io.IOException if there was an IO problem parsing the document.
     */
    public abstract PluginDocument parseDocument(Element element) throws DatabaseServiceException, IOException;

    @Override
    protected ElementProcessor createHandler(IdBatch thisBatch) {
        // The processor receives only elements whose names are in elementNames. Each one is parsed
        // independently.
        return new ElementProcessor(elementNames, getRetrieveProgress()) {
            @Override
            public void processElement(Element element) throws DatabaseServiceException, IOException {
                PluginDocument document = parseDocument(element);
                // A null result means the element could not be parsed. It is skipped, not treated
                // as an error.
                if (document != null) {
                    ElementDocumentRetriever.this.addDocument(document);
                }
            }
        };
    }

    @Override
    protected void runQuery(String queryURL, com.nordedex.geneious.plugins.h progress, ElementProcessor handler) throws IOException, JDOMException, DatabaseServiceException {
        // finish is called only after fetchFiltered returns normally. Exceptions propagate without
        // finishing the collector.
        ResultCollector listener = new ResultCollector(handler);
        // A new UrlSource per query. Matching elements are streamed to the listener while the
        // document is parsed.
        new UrlSource().fetchFiltered(queryURL, elementNames, listener, progress);
        listener.finish();
    }

}
