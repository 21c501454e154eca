/*
 * Base for loading XML from some location into a JDOM tree. Subclasses choose how to open the
 * input and then call parse. parse builds a SAX builder around the caller's handler and switches
 * off validation and entity loading. It then copies the whole stream to a temporary file and
 * parses that file. Known parser failures are turned into DatabaseServiceExceptions with readable
 * messages.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class DocumentSource {

    /**
     * Shared instances, so callers can use them without creating their own.
     */
    public static final FileSource fileSource = new FileSource();

    public static final UrlSource urlSource = new UrlSource();

    public abstract Element fetchFiltered(String location, List<String> elementNames, FilteredSaxHandler.ElementHandler callback, h urlProgress) throws IOException, JDOMException, DatabaseServiceException;

    public abstract Element fetch(String location) throws IOException, JDOMException, DatabaseServiceException;

    /**
     * Returns the caller's handler instead of a new one, so all parse events reach that handler,
     * for example a FilteredSaxHandler that passes on selected elements.
     */
    protected static SAXBuilder createBuilder(final SAXHandler handler) {
        return new SAXBuilder() {
            @Override
            protected SAXHandler createContentHandler() {
                return handler;
            }
        };
    }

    protected static void configureBuilder(SAXBuilder builder) {
        builder.setValidation(false);
        // External entities resolve to empty input, so nothing outside the document is loaded.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.fine("resolve =" + publicId + " system =" + systemId);
                return new InputSource(new StringReader(""));
            }
        });

        // Together with the resolver above, this keeps entity references from pulling in outside
        // content.
        builder.setExpandEntities(false);
    }

    /**
     * Reads the stream to its end into a temporary file before parsing begins. A parse failure
     * therefore leaves the raw bytes on disk, where the prolog case below can read them.
     */
    protected Element parseStream(final SAXBuilder builder, InputStream stream) throws JDOMException, IOException, DatabaseServiceException {
        final File tempFile = FileUtilities.createTempFile("ncbiRawElement", null, false);
        try {
            Files.copy(stream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            stream.close();
            Logs.info("Written stream to file " + tempFile);
            Document document = builder.build(new FileInputStream(tempFile));
            return document.getRootElement();

        } catch (OutOfMemoryError e) {
            throw new DatabaseServiceException(getMemoryErrorMessage() + "  " + ErrorUtilities.f, false);
        } catch (JDOMException e) {
            // This message means the input stopped partway through an element, so it is reported
            // as incomplete data from NCBI.
            if(e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST." +
                        " To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term" +
                        " (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]", true);
            } else if(e.getMessage().contains("Content is not allowed in prolog")) {
                //lets inspect the head of the entity and try and find out what was wrong.
                List<String> firstTwoLines = Files.readAllLines(tempFile.toPath());
                // Keeps at most the first two lines. A one-line file gives just that line, and an
                // empty file gives an empty string.
                String head = String.join("\n", firstTwoLines.subList(0, Math.min(2, firstTwoLines.size())));
                throw new DatabaseServiceException(e, "NCBI did not return a valid xml file. Contact <a href=mailto:blast-help@ncbi.nlm.nih.gov>blast-help@ncbi.nlm.nih.gov</a> for more information about the failure:\n"+head, true);
            }
            // Any other JDOMException is passed on unchanged.
            throw e;
        } finally {
            // Runs on success and on every failure, so the input stream is closed even when
            // copying fails partway.
            GeneralUtilities.attemptClose(stream);
        }
    }


    public abstract String getMemoryErrorMessage();

    /**
     * The builder must be created and configured before parseStream, because configureBuilder sets
     * the resolver on that same builder.
     */
    protected Element parse(SAXHandler handler, InputStream stream) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = createBuilder(handler);
        configureBuilder(builder);
        return parseStream(builder, stream);
    }
}
