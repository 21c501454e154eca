/*
 * Base for fetching XML from NCBI and parsing it into a JDOM element tree. parse builds a
 * SAXBuilder that feeds the caller's SAX handler and configures it to skip validation and external
 * entities. parseStream then spools the whole response to a temporary file before parsing it.
 * Truncated documents, non-XML content and out-of-memory errors become DatabaseServiceExceptions
 * with user-facing messages; other JDOM errors pass through unchanged.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Responsible for retrieving data from some URL and parsing the XML
 */
public abstract class XmlResponseParser {
    public static final ParserFactory defaultFactory = new ParserFactory();
    public static final ResponseLogger defaultLogger = new ResponseLogger();

    public abstract Element fetchElement(String url, List<String> idList, FilteredSaxHandler.ElementHandler handler, ProgressListener monitor) throws IOException, JDOMException, DatabaseServiceException;

    public abstract Element fetchRaw(String url) throws IOException, JDOMException, DatabaseServiceException;

    /**
     * Overriding createContentHandler makes the builder use the given handler instead of a fresh
     * one, so that handler receives every parse event.
     */
    static protected SAXBuilder newBuilder(final SAXHandler handler) {
        return new SAXBuilder() {
            @Override
            protected SAXHandler createContentHandler() {
                return handler;
            }
        };
    }

    static protected void configure(SAXBuilder builder) {
        builder.setValidation(false);
        // Any external entity, such as the DTD named in an esearch DOCTYPE, resolves to empty
        // input, so the parser does not fetch it.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                BlastLogger.debug("resolve =" + publicId + " system =" + systemId);
                // Ignore schema references when building XML.
                return new InputSource(new StringReader(""));
            }
        });
        builder.setExpandEntities(false);
    }

    protected Element parseStream(SAXBuilder builder, InputStream stream) throws JDOMException, IOException, DatabaseServiceException {
        // Spooling to a file first keeps the raw response readable after a parse error, for the
        // prolog message below.
        File file = FileUtilities.createTempFile("ncbiRawElement", null, false);
        try {
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The stream is closed once it is copied; the finally block closes it again through
            // attemptClose.
            stream.close();
            BlastLogger.info("Written stream to file "+file);
            return builder.build(new FileInputStream(file)).getRootElement();
        }
        catch (OutOfMemoryError exception) {
            throw new DatabaseServiceException(getName() + "  " + ErrorUtilities.OUT_OF_MEMORY_MESSAGE, false);
        } catch (JDOMException e) {
            // Failures are matched by message text; a truncated document becomes an exception with
            // true as its third argument.
            if (e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, " +
                        "try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search " +
                        "to a taxonomic node, such as human[orgn]", true);
            }
            if (e.getMessage().contains("Content is not allowed in prolog")) {
                // Up to the first two lines of the spooled response are quoted, so a one-line
                // reply gives one line and an empty one gives none.
                List<String> lines = Files.readAllLines(file.toPath());
                String detail = "NCBI did not return a valid xml file. Contact <a href=mailto:blast-help@ncbi.nlm.nih.gov>blast-help@ncbi.nlm.nih.gov</a> for more information about the failure:\n" +
                        String.join("\n", lines.subList(0, Math.min(2, lines.size())));
                throw new DatabaseServiceException(e, detail, true);
            }
            // Any other JDOM error is rethrown unchanged.
            throw e;

        }
        finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    abstract public String getName();

    /**
     * configure has to run on the builder before parseStream uses it.
     */
    protected Element parse(SAXHandler handler, InputStream stream) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = newBuilder(handler);
        configure(builder);
        return parseStream(builder, stream);
    }
}
