/*
 * Streams an XML response through SAX and, for each element whose local name is in the match list,
 * rebuilds that element's markup and text into a string. It then parses the string with JDOM and
 * hands the root element to the subclass's handleChild. startElement opens a buffer when a
 * matching element begins; from then on every start tag, attribute, character run and end tag is
 * appended until the matching end tag, when the buffer is parsed and cleared. A fragment that
 * fails to parse is retried through two sanitising filters in turn. Failures from parsing or from
 * handleChild are rethrown as SAXException, which stops the SAX parse.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class NcbiFilteredSaxHandler extends DefaultHandler {
    private final List<String> elementsToMatch;
    public final Cancelable canceled;

    /**
     * Returns a copy, so changing the result does not change which elements are captured.
     */
    public List<String> elementsToMatch() {
        return new ArrayList<String>(elementsToMatch);
    }

    /**
     * @param elementToMatch   The element to pass into the {@link #handleChild(org.jdom.Element)} method.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public NcbiFilteredSaxHandler(String elementToMatch, Cancelable canceled) {
        this.canceled = canceled;
        // A single name becomes an immutable one-element list, so matching uses the same contains
        // test as the list constructor.
        elementsToMatch = Collections.singletonList(elementToMatch);
    }

    /**
     * @param elementsToMatch  A List of element names, any of which may be passed into the {@link #handleChild(org.jdom.Element)} method
     */
    public NcbiFilteredSaxHandler(List<String> elementsToMatch, Cancelable canceled) {
        // The list is kept by reference, so later changes by the caller alter which elements
        // match.
        this.elementsToMatch = elementsToMatch;
        this.canceled = canceled;
    }

    /**
     * SAX may deliver one text node in several calls; the pieces are appended in arrival order,
     * and text outside a captured element is dropped because the buffer is null.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        appendToElement(new String(ch, start, length));
    }

    private void appendToElement(char[] element, int start, int length) {
        if(currentElementBuilder != null) {
            currentElementBuilder.append(element, start, length);
        }
    }
    
    private void appendToElement(String element) {
        if(currentElementBuilder != null) {
            currentElementBuilder.append(element);
        }
    }

    /**
     * The buffer is created before the tag is written, so the matched element's own opening tag
     * becomes the fragment's root.
     */
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        if(elementWeCareAbout(localName)) {
            currentElementBuilder = new StringBuilder();
        }
        addElementName(localName, true, atts);
    }

    protected boolean elementWeCareAbout(String localName) {
        return elementsToMatch.contains(localName);
    }


    /**
     * Rebuilds a tag from its local name only, so namespace prefixes are not carried into the
     * fragment; for example, the start of Seq with attribute id=7 appends <Seq id="7">, and its
     * end appends </Seq>. With no open buffer every append does nothing.
     */
    private void addElementName(String name, boolean isStart, Attributes attributes) throws SAXException {
        appendToElement(new char[] {'<'}, 0, 1);
        if(!isStart) {
            appendToElement(new char[] {'/'}, 0, 1);
        }
        appendToElement(name.toCharArray(), 0, name.length());
        if(isStart && attributes != null) {
            for(int i=0; i<attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                String elementFragment = " " + attName + "=\"" + value + "\"";
                appendToElement(elementFragment.toCharArray(), 0, elementFragment.length());
            }
        }
        appendToElement(new char[] {'>'}, 0, 1);
    }

    private StringBuilder currentElementBuilder = null;

    /**
     * The closing tag is appended before the match test so the fragment is complete when parsed;
     * the buffer is then cleared so later text is not captured.
     */
    public void endElement(String uri, String localName, String name) throws SAXException {
        addElementName(localName, false, null);
        if(elementWeCareAbout(localName)) {
            if (currentElementBuilder != null) {
                handleChild();
            }
            currentElementBuilder = null;
        }
    }

    /**
     * Tries a plain parse first, then REMOVE_NON_ASCII, then REMOVE_OTHER_ESCAPES; if the last
     * attempt also fails, its JDOMException reaches the outer catch and is wrapped.
     */
    private void handleChild() throws SAXException {
        try {
            String xml = currentElementBuilder.toString();
            StringReader reader = new StringReader(xml);
            SAXBuilder builder = new SAXBuilder();
            Document initialDocument;
            try {
                initialDocument = builder.build(reader);
            } catch (JDOMException e) {
                //try filtering out escape characters to see if that helps
                try {
                    initialDocument = build(xml, builder, SanitisedInputStream.Filter.REMOVE_NON_ASCII);
                } catch (JDOMException e1) {
                    initialDocument = build(xml, builder, SanitisedInputStream.Filter.REMOVE_OTHER_ESCAPES);
                }


            }
            handleChild(initialDocument.getRootElement());
        } catch (JDOMException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (DatabaseServiceException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Feeds the fragment's bytes, encoded with the platform default charset, through a
     * SanitisedInputStream using the given filter; finish is called after a successful parse and
     * before a parse failure is rethrown.
     */
    private Document build(String xml, SAXBuilder builder, SanitisedInputStream.Filter filter) throws JDOMException, IOException {
        SanitisedInputStream sanitisingInputStream = new SanitisedInputStream(new ByteArrayInputStream(xml.getBytes()), filter, canceled);
        try {
            Document initialDocument = builder.build(sanitisingInputStream);
            sanitisingInputStream.finish();
            return initialDocument;
        } catch (JDOMException e) {
            sanitisingInputStream.finish();
            throw e;
        }
    }

    /**
     * Receives the root of each captured element in document order; anything it throws is wrapped
     * as SAXException by the caller.
     */
    public abstract void handleChild(Element element) throws DatabaseServiceException, IOException;

}
