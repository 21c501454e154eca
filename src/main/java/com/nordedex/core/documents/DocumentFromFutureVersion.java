/*
 * Inert plugin document that only carries an XML element: fromXML stores it and toXML hands the
 * same element back, while name, URN, description and HTML are null, fields are empty and the
 * creation date is the current time.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DocumentFromFutureVersion implements PluginDocument {

    private Element xmlElement;

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        // A new date on each call, so the value changes between calls.
        return new Date();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        // Null until fromXML has been called, since no constructor sets the element.
        return xmlElement;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        this.xmlElement = element;
    }
}
