/*
 * Passes a JDOM element to ElementInputStream together with the outputter from
 * XmlOutputs.createXmlOutputter, so callers never choose the XML format.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.ElementInputStream;

import java.io.IOException;

import org.jdom.Element;

public class ElementStream extends ElementInputStream {
    public ElementStream(Element elementToWrite) throws IOException {
        super(elementToWrite, XmlOutputs.createXmlOutputter());
    }
}
