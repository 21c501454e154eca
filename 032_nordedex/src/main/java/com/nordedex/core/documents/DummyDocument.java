/*
 * Placeholder document for content that could not be loaded: it holds the raw XML element and
 * hands it back unchanged from toXML, so saving it writes the original content back. Its other
 * getters return fixed or empty values, apart from the URN, which is read from that element.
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

public class DummyDocument implements PluginDocument {

    /**
     * Set by the element constructor or by fromXML; getURN reads it, so one of these must run
     * before the URN is asked for.
     */
    private Element xmlElement;

    public DummyDocument() {
    }

    public DummyDocument(Element elementToHoldOnTo) {
        this.xmlElement = elementToHoldOnTo;
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public Object getFieldValue(String code) {
        return null;  
    }

    public String getName() {
        return "null";
    }

    public URN getURN() {
        // Uses the stored repository ID as the URN when present and well formed; otherwise the
        // freshly generated local URN is kept, so each call can return a different URN.
        String urnString = xmlElement.getAttributeValue("originalDocumentRepositoryID");
        URN urn = URN.generateUniqueLocalURN();
        if(urnString != null) {
            try {
                urn = new URN(urnString);
            }
            catch (MalformedURNException e) {}
        }

        return urn;
    }

    public Date getCreationDate() {
        // A new Date on every call, so the creation date is always the time of the call.
        return new Date();
    }

    public String getDescription() {
        return "This document could not be loaded.";  
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return this.xmlElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.xmlElement = element;
    }

}
