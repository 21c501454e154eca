package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.InputSource;

/**
 * Used for constructing XML from servers, always builds from UTF-8 encoded streams, and will turn an insensible
 * NullPointerException caused by closed streams into a readable IOException. Also never re-uses a parser.
 */
public class Utf8SaxBuilder extends FastSaxBuilder {

    /**
     * Calls the superclass directly because the override below always throws, so this is the only
     * way to turn parser reuse off.
     */
    public Utf8SaxBuilder() {
        super.setReuseParser(false);
    }

    @Override
    public void setReuseParser(boolean reuseParser) {
        // Blocks later attempts to turn reuse back on once the constructor has disabled it.
        throw new UnsupportedOperationException("Should never reuse parser in the Server Database plugin");
    }

    @Override
    public synchronized Document build(InputSource source) throws JDOMException, IOException {
        try {
            return super.build(source);
        } catch (NullPointerException e) {
            throw new IOException("InputSource closed");
        }
    }

    @Override
    public Document build(InputStream inputStream) throws JDOMException, IOException {
        // Decodes the bytes as UTF-8 whatever encoding the XML declaration names.
        return super.build(new InputStreamReader(inputStream, "UTF-8"));
    }

    public Document build(InputStream inputStream, long numXmlCharacters)
            throws JDOMException, IOException
    {
        return super.build(new InputStreamReader(inputStream, "UTF-8"), numXmlCharacters);
    }

    public Document build(InputStream in, String systemId) throws JDOMException, IOException {
        return super.build(new InputStreamReader(in, "UTF-8"), systemId);
    }
}
