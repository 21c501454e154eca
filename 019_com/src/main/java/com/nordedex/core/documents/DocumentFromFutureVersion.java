/*
 * Holds a document's XML unchanged so it can be kept and written out again. fromXML stores the
 * element and toXML returns that same element. Every descriptive method returns null, an empty
 * field list or the current time, so nothing about the document can be shown or searched.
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

/**
 * Document implementation that wraps the XML for a document from a future version of Geneious
 */
public class DocumentFromFutureVersion implements PluginDocument {
    /**
     * Stays null until fromXML has been called; toXML returns null before that.
     */
    private Element element;

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        // A new Date is built on each call, so two calls can return different times.
        return new Date();
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.element = element;
    }
}
