/*
 * Runs a SAX parse of an NCBI XML stream into a filtered handler and reports parser failures as
 * DocumentImportException. parse creates a named Xerces reader, makes external entities resolve to
 * nothing, attaches the handler as content handler, and feeds the data through a
 * SanitisedInputStream that is given the handler's canceled flag. The sanitising stream is
 * finished after a normal parse and after a SAX error.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@SuppressWarnings({"Duplicates"})
public class XmlStreamParser {

    // Xerces reports this text when input ends inside an element; AbstractSaxRetriever looks for
    // it to detect a truncated NCBI response.
    public static final String NCBI_TERMINATION_ERROR_START = "XML document structures must start and end within the same entity.";

    public static void parse( InputStream dataStream, NcbiFilteredSaxHandler handler ) throws IOException, DocumentImportException {

        XMLReader parser = createXmlReader();

        disableExternalEntities(parser);

        parser.setContentHandler(handler);

        // The handler's canceled flag is passed to the sanitising stream along with the filter
        // choice.
        SanitisedInputStream stream = new SanitisedInputStream(dataStream, SanitisedInputStream.Filter.ANGLES_AND, handler.canceled);
        try {
            InputSource source = new InputSource(stream);
            // Declares the byte stream's encoding to the parser as UTF-8.
            source.setEncoding("UTF-8");
            parser.parse(source);
        } catch (SAXException e) {
            // This is an unhandled parsing error
            stream.finish();
            throw new DocumentImportException( e.getMessage(), e );
        } catch (ArrayIndexOutOfBoundsException e) {
            // This path raises DocumentImportException without calling finish on the sanitising
            // stream.
            throw new DocumentImportException( e.getMessage(), e );
        }

        stream.finish();
    }

    protected static void disableExternalEntities(XMLReader parser) {
        // Every external entity resolves to empty input
        EntityResolver entityResolver = new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                Logs.fine("resolve =" + publicId + " system =" + systemId);
                // Logged at fine level so the entity identifiers the document asked for can be
                // traced.
                return new InputSource(new StringReader(""));
            }
        };
        parser.setEntityResolver(entityResolver);
    }

    private static XMLReader createXmlReader() throws DocumentImportException {
        try {
            // Names the JDK-internal Xerces SAX parser class rather than using the default reader
            // lookup; if that class cannot be loaded, the SAXException is rethrown as
            // DocumentImportException.
            return XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (SAXException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
