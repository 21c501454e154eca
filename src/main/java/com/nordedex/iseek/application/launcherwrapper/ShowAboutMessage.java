/*
 * A message with no content: it serialises to an empty root element, and reading it back does
 * nothing.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class ShowAboutMessage extends Message {
    public ShowAboutMessage() {
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        return root;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
    }
}
