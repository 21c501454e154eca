/*
 * Placeholder plugin document for one that could not be loaded: it keeps the XML element it was
 * given, so toXML returns that element as is, while name, description, fields and HTML are fixed
 * or empty.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

@SuppressWarnings({"EmptyClass"})
public class DummyDocument implements PluginDocument {
    private Element xmlElement;
    public DummyDocument() {    }

    public DummyDocument(Element element) {
        this.xmlElement = element;
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        return "null";
    }

    public URN getURN() {
        // The URN comes from the element's originalDocumentRepositoryID attribute; if that is
        // absent or not a valid URN, the freshly made local URN is returned, so each such call
        // yields a different URN.
        String id = xmlElement.getAttributeValue("originalDocumentRepositoryID");
        URN urn = LocalUrns.createLocalUrn();
        if (id != null) {
            try {
                urn = new URN(id);
            } catch (MalformedURNException e) {
                // do nothing
            }
        }
        return urn;
    }

    public Date getCreationDate() {
        // Current time on every call.
        return new Date();
    }

    public String getDescription() {
        return "This document could not be loaded.";
    }

    public String toHTML() {
        return null;

    }

    public Element toXML() {
        return xmlElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.xmlElement = element;
    }
}
