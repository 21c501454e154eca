package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.InputSource;

/**
 * A FastSaxBuilder that never reuses its parser and reads input streams as UTF-8.
 */
public class SafeSaxBuilder extends FastSaxBuilder {

    public SafeSaxBuilder() {
        //parser reuse is disabled for this builder, see setReuseParser
        super.setReuseParser(false);
    }

    @Override
    public void setReuseParser(boolean reuseParser) {
        // Parser reuse stays off for the whole lifetime of this builder.
        throw new UnsupportedOperationException("Should never reuse parser in the Server Database plugin");
    }

    @Override
    public synchronized Document build(InputSource in) throws JDOMException, IOException {
        try {
            return super.build(in);
        } catch(NullPointerException e) {
            //this is due to reading an InputSource that was closed, convert to IOException
            throw new IOException("InputSource closed");
        }
    }

    @Override
    public Document build(InputStream in) throws JDOMException, IOException {
        // Streams are always decoded as UTF-8, whatever the XML declaration says.
        return super.build(new InputStreamReader(in, "UTF-8"));
    }

    public Document build(InputStream in, long maximumExpectedSize) throws JDOMException, IOException {
        return super.build(new InputStreamReader(in, "UTF-8"), maximumExpectedSize);
    }

    public Document build(InputStream in, String systemId) throws JDOMException, IOException {
        return super.build(new InputStreamReader(in, "UTF-8"), systemId);
    }
}
