/*
 * Shared parse path for XML sources. Each call builds a new SAXBuilder that uses the caller's
 * handler, switches off validation and entity expansion, parses the stream to its root element and
 * closes it. Subclasses open the stream and supply the out-of-memory message; one shared file
 * instance and one shared NCBI instance are kept as constants.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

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

public abstract class JdomRetriever {


    public static final FileRetriever fileRetriever = new FileRetriever();
    public static final NcbiRetriever ncbiRetriever = new NcbiRetriever();

    public abstract Element retrieve(String source, List<String> documentURNs,
            DefaultSaxHandler.ElementHandler callback, RangeProgressListener progressListener)
            throws IOException, JDOMException, DatabaseServiceException;

    protected static SAXBuilder createBuilder(SAXHandler handler) {
        return new SAXBuilder() {
            // Returning the caller's handler in place of the builder's own lets it see each
            // element as it is parsed.
            protected SAXHandler createContentHandler() {
                return handler;
            }
        };
    }

    protected static void configureBuilder(SAXBuilder builder) {
        builder.setValidation(false);
        builder.setEntityResolver(new EntityResolver() {
            // Every external entity, such as a DTD, resolves to empty text, so nothing extra is
            // loaded from the network or disk during the parse.
            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.fine("resolve ="+publicId+ " system ="+ systemId);
                return new InputSource(new StringReader(""));
            }});
        builder.setExpandEntities(false);
    }

    protected Element parse(SAXBuilder builder, InputStream inStream) throws JDOMException, IOException, DatabaseServiceException {
        try {
            return builder.build(inStream).getRootElement();
        } catch(OutOfMemoryError e) {
            throw new DatabaseServiceException(getOutOfMemoryMessage() + "  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION, false);
        }
        finally {
            // Runs whether parsing succeeds or fails.
            GeneralUtilities.attemptClose(inStream);
        }
    }

    public abstract String getOutOfMemoryMessage();

    protected Element parseStream(SAXHandler handler, InputStream inStream) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = createBuilder(handler);
        configureBuilder(builder);

        return parse(builder, inStream);
    }
}
