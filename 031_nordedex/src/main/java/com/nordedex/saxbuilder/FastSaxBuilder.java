package com.nordedex.saxbuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

public class FastSaxBuilder extends SAXBuilder {
    private JDOMFactory factory = new DefaultJDOMFactory();

    private long expectedSize;
    /**
     * Default constructor.
     */
    public FastSaxBuilder() {
        // Uses the Piccolo parser driver, without validation.
        super("com.bluecast.xml.Piccolo", false);
    }


    /**
     * This creates the SAX ContentHandler to use during construction.
     *
     * @return an instance of the SAXHandler to use.
     */
    public SAXHandler createContentHandler() {
        SAXHandler result = new FastSAXHandler(factory, expectedSize);
        return result;
    }


    /**
     * Stores expectedSize before building, because createContentHandler reads it when build
     * creates the handler.
     */
    public Document buildWithSize(InputStream in, long expectedSize) throws JDOMException, IOException {
        this.expectedSize = expectedSize;
        // The size stays set after this call, so later plain build calls reuse it.
        Document result = super.build(in);
        // parse a minimal document afterwards to reset the parser's state
        super.build(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><clear/>"));
        return result;
    }


}
