/*
 * A message carrying a list of file paths, serialised as a PathNames string list under one root
 * element.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class MacOsOpenfilesMessage extends Message {
    public static final String PATH_NAMES_ELEMENT = "PathNames";
    private List<String> filePaths;

    public MacOsOpenfilesMessage(List<String> filePaths) {
        // Copied so that later changes to the caller's list do not alter the message.
        this.filePaths = new ArrayList<String>(filePaths);
    }

    private MacOsOpenfilesMessage(Element element) {
        // Rebuilds the list from the PathNames child that toXML writes.
        this.filePaths = XMLSerializer.stringListFromXml(element.getChild(PATH_NAMES_ELEMENT));
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(XMLSerializer.stringListToXml(PATH_NAMES_ELEMENT, filePaths));
        return root;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        // Messages of this type are rebuilt only through the element constructor, so this always
        // throws.
        throw new UnsupportedOperationException("use constructor");
    }
}
