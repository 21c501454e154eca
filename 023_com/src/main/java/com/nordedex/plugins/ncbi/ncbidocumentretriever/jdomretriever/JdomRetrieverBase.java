/*
 * Base for retrievers that parse an XML response into a JDOM tree and return its root element.
 * Subclasses supply the fetching and a failure message. parse(handler, in) builds a SAXBuilder
 * that uses the given handler, configures it not to validate or expand external entities, then
 * parses the stream and closes it.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressMonitor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.Log;

public abstract class JdomRetrieverBase {
    public static final JdomHandlerFactory defaultHandlerFactory = new JdomHandlerFactory();
    public static final UrlJdomRetriever defaultLoader = new UrlJdomRetriever();

    public abstract Element fetchElement(String url, List<String> tagsToHandle, FilteredSaxHandler.ElementHandler handler, ProgressMonitor progressListener) throws IOException, JDOMException, DatabaseServiceException;

    protected static SAXBuilder createBuilder(final SAXHandler handler) {
        // Overriding createContentHandler makes the builder send every SAX event to the caller's
        // handler instead of a default one.
        return new SAXBuilder() {
            @Override
            protected SAXHandler createContentHandler() {
                return handler;
            }
        };
    }

    protected static void configure(SAXBuilder builder) {
        builder.setValidation(false);
        // Every external entity or DTD resolves to empty input, so parsing never reads anything
        // from its system id.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String name, String id) {
                Log.debug("resolve =" + name + " system =" + id);
                return new InputSource(new StringReader(""));
            }
        });
        builder.setExpandEntities(false);
    }

    /**
     * Used as the first part of the low-memory error that parse raises.
     */
    public abstract String getFailureMessage();

    protected Element parse(SAXBuilder builder, InputStream in) throws JDOMException, IOException, DatabaseServiceException {
        try {
            return builder.build(in).getRootElement();
        } catch (OutOfMemoryError e) {
            throw new DatabaseServiceException(getFailureMessage() + "  " + ErrorUtilities.LOW_MEMORY_ADVICE, false);
        } catch (JDOMException e) {
            if (e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException(
                        "NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]"
                        , false);
            } else {
                throw e;
            }
        } finally {
            // The input stream is closed whether parsing succeeds or fails, so callers must not
            // reuse it.
            GeneralUtilities.attemptClose(in);
        }
    }

    protected Element parse(SAXHandler handler, InputStream in) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = createBuilder(handler);
        configure(builder);
        return parse(builder, in);
    }
}
