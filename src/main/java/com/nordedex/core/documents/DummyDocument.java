/*
 * Stands in for a document that cannot be loaded. It keeps the XML element it was given and
 * returns that element unchanged from toXML, so the stored data is kept. It shows no fields, has a
 * fixed name and description, has no HTML, and reports the current time as its creation date.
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

/**
 * Used whenever a document cannot be loaded.
 */
public class DummyDocument implements PluginDocument {

    private Element element;

    public DummyDocument() {
    }

    public DummyDocument(Element xml) {
        element = xml;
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

    /**
     * Uses the originalDocumentRepositoryID attribute when it parses as a URN. Otherwise it
     * returns a fresh unique local URN, which is generated on every call, so two calls can return
     * different URNs.
     */
    public URN getURN() {
        String originalURNString = element.getAttributeValue("originalDocumentRepositoryID");
        URN urn = LocalURN.generateUniqueLocalURN();
        if (originalURNString != null) {
            try {
                urn = new URN(originalURNString);
            } catch (MalformedURNException e) {
                // Ignore
            }
        }
        return urn;
    }

    /**
     * Gives the time of the call, not a stored date.
     */
    public Date getCreationDate() {
        return new Date();
    }

    public String getDescription() {
        return "This document could not be loaded.";
    }

    public String toHTML() {
        // DocumentSearching treats this null as empty text when indexing.
        return null;
    }

    public Element toXML() {
        return element;  
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        element = xml;
    }
}
