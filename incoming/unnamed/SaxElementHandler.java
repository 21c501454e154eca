/*
 * Watches the SAX events for a start tag with a listed name, then forwards every event to a fresh
 * JDOM SAXHandler until that element's matching end tag. The depth counter tracks nesting, so the
 * record ends when depth returns to zero. The built root element then goes to processElement and
 * the builder is dropped, so events outside records are ignored. Exceptions from processElement
 * are rethrown wrapped in SAXException, which ends the parse.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.Cancelable;

import org.jdom.Element;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that builds each element with one of the given names (with everything inside it)
 * as a JDOM element and hands it to {@link #processElement(Element)}, so a large document can be
 * handled one record at a time.
 */
public abstract class SaxElementHandler extends DocumentSaxHandler {

    private final Set<String> elementNames;
    private SAXHandler builder;
    private int depth;

    public SaxElementHandler(String elementName, Cancelable cancelable) {
        this(Collections.singletonList(elementName), cancelable);
    }

    public SaxElementHandler(List<String> elementNames, Cancelable cancelable) {
        super(cancelable);
        // Copied into a set, so duplicate names collapse and lookups match exact strings.
        this.elementNames = new HashSet<String>(elementNames);
    }

    /**
     * Called with each complete element whose name is one of those given.
     */
    public abstract void processElement(Element e) throws DatabaseServiceException, IOException;

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (builder != null) {
            builder.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Parsers that are not namespace aware give an empty localName, so qName is matched
        // instead. A listed name nested inside an open record doesn't start a new record, because
        // builder is already set.
        if (builder == null && elementNames.contains(localName == null || localName.length() == 0 ? qName : localName)) {
            builder = new SAXHandler();
            builder.startDocument();
            depth = 0;
        }
        if (builder != null) {
            builder.startElement(uri, localName, qName, attributes);
            depth++;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (builder != null) {
            builder.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (builder != null) {
            builder.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (builder == null) {
            return;
        }
        builder.endElement(uri, localName, qName);
        // For a record <a><b/></a>, depth goes to 1 at <a> and 2 at <b>, falls back to 1 at </b>,
        // and reaches 0 at </a>, which completes the record.
        depth--;
        if (depth == 0) {
            builder.endDocument();
            Element element = builder.getDocument().getRootElement();
            // Cleared before processElement runs, so following events count as outside any record
            // until the next listed start tag.
            builder = null;
            try {
                processElement(element);
            } catch (DatabaseServiceException e) {
                throw new SAXException(e);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
    }
}
