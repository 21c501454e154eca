package com.nordedex.geneious.privateApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Reads an XML element as the text the outputter writes for it, in the outputter's encoding.
 */
public class ElementInputStream extends ByteArrayInputStream {

    /**
     * @throws IOException if the outputter fails to write the element
     */
    public ElementInputStream(Element element, XMLOutputter outputter) throws IOException {
        super(toBytes(element, outputter));
    }

    private static byte[] toBytes(Element element, XMLOutputter outputter) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        outputter.output(element, bytes);
        return bytes.toByteArray();
    }
}
