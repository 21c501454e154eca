/*
 * Base for parsers that turn an XML source into a JDOM root element. Each subclass chooses the
 * source and the SAX handler. The shared parseStream builds a SAXBuilder around that handler and
 * turns off validation and external entity loading. It then copies the input to a temp file,
 * closes the input, and parses the file. Running out of memory, or either of two known SAX
 * messages, becomes a DatabaseServiceException with text for the user, and other JDOM errors pass
 * through. FILE_RETRIEVER and XML_FETCHER have no fields, so sharing them is fine.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class ElementRetriever {

    /**
     * What id means depends on the subclass: a file path, a URL string, or null for a stream.
     */
    public abstract Element parse(String id, List<String> strings, FilteredSaxHandler.ElementHandler listener, h progress) throws IOException, JDOMException, DatabaseServiceException;
    public abstract Element parse(String source) throws IOException, JDOMException, DatabaseServiceException;

    public static final FileRetriever FILE_RETRIEVER = new FileRetriever();
    public static final XmlFetcher XML_FETCHER = new XmlFetcher();


    /**
     * The same handler instance is returned on every build, so a builder made here should be used
     * for a single parse; reusing it would reuse the handler's state.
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
        EntityResolver entityResolver = new EntityResolver() {
            @Override
            public InputSource resolveEntity(String s, String s1) {
                //do not attempt to load stuff from other sources
                b.b("resolve =" + s + " system =" + s1);
                // Every external entity, such as a referenced DTD, resolves to empty input, so
                // parsing never reads anything outside the document for it.
                return new InputSource(new StringReader(""));
            }
        };
        builder.setEntityResolver(entityResolver);
        // Entity references stay as references instead of being replaced by their text.
        builder.setExpandEntities(false);
    }

    protected Element buildElement(SAXBuilder builder, InputStream urlStream) throws JDOMException, IOException, DatabaseServiceException {
        File outputFile = FileUtilities.createTempFile("ncbiRawElement", null, false);
        try {
            try {
                // The whole input is saved before parsing, so a network stream is drained first
                // and the parse runs on local data; the saved copy also lets the error path quote
                // the first lines.
                java.nio.file.Files.copy(urlStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Closed as soon as it is copied; the finally block closes it again on every path,
                // including when the copy throws.
                urlStream.close();
                b.a("Written stream to file " + outputFile);
                InputStream outputFileInput = new FileInputStream(outputFile);
                return builder.build(outputFileInput).getRootElement();
            } catch (OutOfMemoryError e) {
                // The memory message comes from the subclass, so a file load and a download give
                // different wording.
                throw new DatabaseServiceException(getMemoryErrorMessage() + "  " + ErrorUtilities.f, false);
            } catch (JDOMException e) {
                // This SAX message means the document ended inside an element, which is to say it
                // was truncated.
                if (e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                    throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]", true);
                } else if (e.getMessage().contains("Content is not allowed in prolog")) {
                    List<String> firstTwoLines = java.nio.file.Files.readAllLines(outputFile.toPath());
                    // The first saved line always goes into the message, and the second only when
                    // the file has more than one line.
                    String message = "NCBI did not return a valid xml file. Contact <a href=mailto:blast-help@ncbi.nlm.nih.gov>blast-help@ncbi.nlm.nih.gov</a> for more information about the failure:\n" + firstTwoLines.get(0) + "\n" + (firstTwoLines.size() > 1 ? firstTwoLines.get(1) : "");
                    throw new DatabaseServiceException(e, message, true);
                } else
                    throw e;
            }

        } finally {
            GeneralUtilities.attemptClose(urlStream);
        }

    }

    /**
     * The text shown when parsing runs out of memory.
     */
    public abstract String getMemoryErrorMessage();

    /**
     * The path every subclass uses: make a builder for the handler, configure it, then copy and
     * parse.
     */
    protected Element parseStream(SAXHandler handler, InputStream inputStream) throws JDOMException, IOException, DatabaseServiceException {
        SAXBuilder builder = createBuilder(handler);
        configureBuilder(builder);

        return buildElement(builder, inputStream);
    }

}
