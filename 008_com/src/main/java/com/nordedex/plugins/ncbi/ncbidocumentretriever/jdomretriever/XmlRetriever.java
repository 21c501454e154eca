/*
 * Base for retrievers that parse XML from a file, a URL or a stream with JDOM; each subclass opens
 * its own source and supplies its own out-of-memory text. The shared helpers build a SAXBuilder
 * that uses the caller's handler and turn off validation and entity expansion. They also resolve
 * every external entity to empty content and convert memory exhaustion and truncated documents
 * into DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class XmlRetriever {

    /**
     * Shared instances; the remote one throttles against the same static window as any other
     * RemoteXmlRetriever.
     */
    public static final FileXmlRetriever fileRetriever = new FileXmlRetriever();
    public static final RemoteXmlRetriever remoteRetriever = new RemoteXmlRetriever();

    public abstract Element retrieve(String address, List<String> tags, FilteredSaxHandler.ElementHandler handler, RangeProgressListener listener)throws IOException, JDOMException, DatabaseServiceException;

    protected static SAXBuilder createBuilder(final SAXHandler handler) {
        return new SAXBuilder() {
            // Returning the given handler makes the builder feed SAX events into it, such as a
            // FilteredSaxHandler, instead of a fresh default handler.
            protected SAXHandler createContentHandler() {
                return handler;
            }
        };
    }

    protected static void configure(SAXBuilder sb) {
        sb.setValidation(false);
        sb.setEntityResolver(new EntityResolver() {

            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.fine("resolve =" + publicId + " system =" + systemId);
                // Empty content means external DTDs and entities are never fetched or read.
                return new InputSource(new StringReader(""));
            }
        });
        sb.setExpandEntities(false);
    }

    protected Element parse(SAXBuilder builder, InputStream is) throws JDOMException, IOException, DatabaseServiceException {
        Document doc;
        try {
            doc = builder.build(is);
        } catch (OutOfMemoryError oome) {
            throw new DatabaseServiceException(getOutOfMemoryMessage() + "  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION, false);
        } catch(JDOMException e) {
            // Matches the parser's message for input cut off mid-document, which is shown to the
            // user as a BLAST-specific hint.
            if(e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]", false);
            } else {
               throw e;
            }
        } finally {
            // Runs whether the build succeeds or fails, so the input stream is always handed over
            // for closing.
            GeneralUtilities.attemptClose(is);
        }
        return doc.getRootElement();
    }

    public abstract String getOutOfMemoryMessage();

    protected Element parse(SAXHandler handler, InputStream is) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = createBuilder(handler);
        configure(builder);
        return parse(builder, is);
    }
}
