package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.InputSource;

/**
 * An XML builder that always reads XML as UTF-8 encoded content.
 */
public class Utf8XmlBuilder extends FastSaxBuilder {
    {
        /* Parsers are never reused by this builder. */
        super.setReuseParser(false);
    }


    public Utf8XmlBuilder() {
    }


    @Override
    public void setReuseParser(boolean reuseParser) {
        // An instance initializer turns parser reuse off through super, so this override only
        // blocks later calls; it cannot be switched back on.
        throw new UnsupportedOperationException("Should never reuse parser in the Server Database plugin");
    }

    @Override
    public synchronized Document build(InputSource in) throws JDOMException, IOException {
        /* JDOM throws a NullPointerException if the input source is closed.
         * In this case it is more sensible to throw an IOException
         */
        try {
            return super.build(in);
        } catch (NullPointerException e) {
            throw new IOException("InputSource closed");
        }
    }

    @Override
    public Document build(InputStream in) throws JDOMException, IOException {
        // The stream is always decoded as UTF-8, whatever encoding the XML declaration names.
        return super.build(new InputStreamReader(in, "UTF-8"));
    }

    /**
     * Same as build(InputStream), but passes maximumExpectedSize on to the parent builder.
     */
    public Document build(InputStream in, long maximumExpectedSize) throws JDOMException, IOException {
        return super.build(new InputStreamReader(in, "UTF-8"), maximumExpectedSize);
    }

    public Document build(InputStream in, String systemId) throws JDOMException, IOException {
        return super.build(new InputStreamReader(in, "UTF-8"), systemId);
    }
}
