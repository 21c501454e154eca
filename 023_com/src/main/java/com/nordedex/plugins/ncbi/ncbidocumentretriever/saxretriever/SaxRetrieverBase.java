/*
 * Base for retrievers that stream an XML response into a DocumentSaxHandler instead of building a
 * tree, turning parser failures into DatabaseServiceException. Subclasses provide the fetching and
 * the low-memory message.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

import unnamed.DocumentSaxHandler;

public abstract class SaxRetrieverBase {
    public static final ElementBuilder defaultBuilder = new ElementBuilder();
    public static final UrlSaxRetriever defaultParser = new UrlSaxRetriever();

    public abstract String getFailureMessage();

    protected void parse(InputStream in, DocumentSaxHandler handler) throws JDOMException, IOException, DatabaseServiceException {
        try {
            // Always sanitises illegal characters and reads as UTF-8. The stream is closed in the
            // finally block whatever happens.
            SaxParsing.parseDocument(true, "UTF-8", in, handler);
        } catch (OutOfMemoryError e) {
            throw new DatabaseServiceException(getFailureMessage() + "  " + ErrorUtilities.LOW_MEMORY_ADVICE, false);
        } catch (DocumentImportException e) {
            // Truncated XML gets advice to narrow the search with the flag true, whereas the JDOM
            // base uses false for the same case. Any other import error keeps its message and gets
            // the flag false.
            if (e.getMessage() != null && e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]", true);
            } else {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }
}
