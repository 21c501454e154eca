/*
 * SAX handler that copies out each occurrence of named elements as a self-contained XML fragment
 * and passes its parsed root to handleRootElement. When a captured element starts, a new buffer
 * opens; from then on every start tag with its attributes, every end tag and all text is written
 * back into it, with angle brackets stripped from text. At the captured element's end tag the
 * buffer is parsed with JDOM, retried through two SanitisedInputStream filters if the plain parse
 * fails, handed to the subclass, and then dropped, so content outside captured elements is
 * discarded. Parse, IO and DatabaseServiceException failures, and running out of memory while
 * buffering, all surface as SAXException and stop the SAX parse.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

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

public abstract class ElementTextHandler extends DefaultHandler {
    private final List<String> elementNames;
    public final Cancelable cancelable;
    /**
     * Returns a copy so callers cannot change the list that isCaptured checks.
     */
    public List<String> copyElementNames() {
        return new ArrayList<String>(elementNames);
    }

    public ElementTextHandler(String elementName, Cancelable cancelable) {
        this.cancelable = cancelable;
        // The single name is held in an immutable one-element list.
        this.elementNames = Collections.singletonList(elementName);
    }

    public ElementTextHandler(List<String> elementNames2, Cancelable cancelable) {
        // The given list is stored as is, so later changes to it change which elements are
        // captured.
        elementNames = elementNames2;
        this.cancelable = cancelable;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // angle brackets are dropped from text content
        String s = new String(ch, start, length).replace("<", "").replace(">", "");
        // SAX hands over text already unescaped, so a literal bracket would be read as markup when
        // the buffer is parsed again; "a<b" is stored as "ab".
        appendText(s);
    }

    private void appendChars(char[] ch, int start, int length) throws SAXException {
        try {
            if (textBuffer != null) {
                textBuffer.append(ch, start, length);
            }
        } catch (OutOfMemoryError e) {
            throw new SAXException(new RuntimeException(e));
        }
    }

    private void appendText(String s) throws SAXException {
        try {
            if (textBuffer != null) {
                textBuffer.append(s);
            }
        } catch (OutOfMemoryError e) {
            throw new SAXException(new RuntimeException(e));
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (isCaptured(localName)) {
            // The buffer opens before the tag is written, so the fragment begins with the captured
            // element's own start tag.
            textBuffer = new StringBuilder();
        }
        writeElement(localName, true, attributes);
    }

    protected boolean isCaptured(String localName) {
        return elementNames.contains(localName);
    }

    // re-serialises a start or end tag into the capture buffer
    private void writeElement(String localName, boolean start, Attributes attributes) throws SAXException {
        String startElement = "<";
        appendChars(startElement.toCharArray(), 0, startElement.length());
        if (!start) {
            String back = "/";
            appendChars(back.toCharArray(), 0, back.length());
        }
        appendChars(localName.toCharArray(), 0, localName.length());
        if (start && attributes != null) {
            // Attributes are written under their local names with raw values in double quotes.
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                String attrValue = attributes.getValue(i);
                final String attr = " " + attrName + "=\"" + attrValue + "\"";
                appendChars(attr.toCharArray(), 0, attr.length());
            }
        }
        String end = ">";
        appendChars(end.toCharArray(), 0, end.length());
    }

    /**
     * Null means no captured element is open, and every append is then ignored.
     */
    private StringBuilder textBuffer = null;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The end tag is written before the check, so the fragment ends with the captured
        // element's closing tag.
        writeElement(localName, false, null);
        if (isCaptured(localName)) {
            if (textBuffer != null) {
                parseCapturedXml();
            }
            // Cleared after parsing so text after this element is not buffered.
            textBuffer = null;
        }
    }

    private void parseCapturedXml() throws SAXException {
        try {
            final String string = textBuffer.toString();
            StringReader stringReader = new StringReader(string);
            SAXBuilder builder = new SAXBuilder();
            Document xml;
            try {
                xml = builder.build(stringReader);
            } catch (JDOMException e) {
                try {
                    // Each fallback parses the same text through a stricter filter; if
                    // REMOVE_OTHER_ESCAPES also fails, its JDOMException becomes a SAXException.
                    xml = parseSanitised(string, builder, SanitisedInputStream.Filter.REMOVE_NON_ASCII);
                } catch (JDOMException e1) {
                    xml = parseSanitised(string, builder, SanitisedInputStream.Filter.REMOVE_OTHER_ESCAPES);
                }
            }
            handleRootElement(xml.getRootElement());
        } catch (JDOMException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (DatabaseServiceException e) {
            throw new SAXException(e);
        }
    }

    private Document parseSanitised(String s, SAXBuilder builder, SanitisedInputStream.Filter replaceNonAscii) throws JDOMException, IOException {
        Document xml;
        // The cancelable is passed on so a cancelled retrieval can stop the sanitising stream.
        SanitisedInputStream sanitisedInputStream = new SanitisedInputStream("UTF-8", new ByteArrayInputStream(s.getBytes()), replaceNonAscii, cancelable);
        try {
            xml = builder.build(sanitisedInputStream);
            // The stream is released both after a successful build and before the JDOMException is
            // rethrown.
            sanitisedInputStream.release();
        } catch (JDOMException e) {
            sanitisedInputStream.release();
            throw e;
        }
        return xml;
    }

    /**
     * Receives the root of each captured fragment; the exceptions it declares are wrapped in
     * SAXException.
     */
    public abstract void handleRootElement(Element xml) throws DatabaseServiceException, IOException;

}
