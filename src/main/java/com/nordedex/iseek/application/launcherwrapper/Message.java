package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A message sent to the running program through the launcher pipe, carried as XML.
 */
public abstract class Message implements XMLSerializable {

    /**
     * @return this message as one line of XML (no indenting, no line breaks), the form that the pipe's reader
     * reads back with {@link XMLSerializer#classFromXML(org.jdom.Element)}
     */
    public String toXmlString() throws IOException {
        StringWriter out = new StringWriter();
        new XMLOutputter(Format.getRawFormat()).output(XMLSerializer.classToXML("Message", this), out);
        return out.toString();
    }
}
