package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.ProgressIndicator;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.JDOMException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Streams BLAST XML output, handing each element at one of the given paths (such as
 * "BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit") to a handler as soon as it is complete.
 * The DTD the output refers to is never fetched.
 */
public class BlastXmlParser {
    private static final long MAXIMUM_EXPECTED_TEXT_SIZE = 1 << 20;

    private final InputStream input;

    public BlastXmlParser(InputStream input) {
        this.input = input;
    }

    /**
     * Reads the whole stream.
     *
     * @param identifier        names the stream in error messages
     * @param paths             element paths from the root, "/"-separated; "*" matches any name
     * @param handler           receives each matching element
     * @param progressIndicator shows that reading is under way
     * @throws JDOMException if the stream is not well-formed XML
     */
    public void parse(String identifier, List<String> paths, FilteredSaxHandler.ElementHandler handler, ProgressIndicator progressIndicator) throws IOException, JDOMException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(new FilteredSaxHandler(paths, handler, MAXIMUM_EXPECTED_TEXT_SIZE));
            InputSource source = new InputSource(input);
            source.setSystemId(identifier);
            reader.parse(source);
        } catch (SAXException e) {
            throw new JDOMException("Could not read BLAST results " + (identifier == null ? "" : identifier) + ": " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new JDOMException("No XML parser available: " + e.getMessage(), e);
        }
    }
}
