/*
 * Records only a class name as a summary document. toXML writes that name as the originalClass
 * attribute of a "document" element, and fromXML reads it back. Every other document accessor
 * returns null.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GeneratedSummaryDocument implements PluginDocument, SummaryDocument {

    String originalClassName;
    private static final String ORIGINAL_CLASS_KEY = "originalClass";

    /**
     * Leaves originalClassName null; fromXML is expected to fill it after construction.
     */
    public GeneratedSummaryDocument() { //used for deserialisation
    }

    public String getOriginalClassName() {
        return originalClassName;
    }

    public GeneratedSummaryDocument(String originalClassName) {
        this.originalClassName = originalClassName;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element rootNode = new Element("document");
        rootNode.setAttribute(ORIGINAL_CLASS_KEY, originalClassName);
        return rootNode;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // JDOM returns null for a missing attribute, so an element without originalClass leaves
        // the name null.
        originalClassName = element.getAttributeValue(ORIGINAL_CLASS_KEY);
    }


}
