/*
 * Reads a JDOM element as an input stream, always using the element stream settings from
 * DatabaseConstants.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.ElementInputStream;

import java.io.IOException;

import org.jdom.Element;

public class ElementStream extends ElementInputStream {

    public ElementStream(Element element) throws IOException {
        super(element, DatabaseConstants.getElementStreamSettings());
    }
}
