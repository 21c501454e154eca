/*
 * Records only the class name of another document and reports null for its fields, name, URN,
 * creation date, description and HTML. That class name is the whole state, and it round-trips
 * through a single XML attribute.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GeneratedSummaryDocument implements PluginDocument, SummaryDocument {

    String originalClass;

    /**
     * Leaves originalClass null until fromXML fills it.
     */
    public GeneratedSummaryDocument() {
    }

    public String getOriginalClass() {
        return originalClass;
    }

    public GeneratedSummaryDocument(String originalClass) {
        // A null class name is rejected, so any instance built with this constructor always has
        // one.
        if (originalClass == null) {
            throw new NullPointerException();
        }
        this.originalClass = originalClass;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldName) {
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
        Element root = new Element("document");
        // The class name is the only data written.
        root.setAttribute("originalClass", originalClass);
        return root;
    }

    public void fromXML(Element e) throws XMLSerializationException {
        originalClass = e.getAttributeValue("originalClass");
        // XML without the attribute is rejected with IllegalArgumentException, and the message
        // includes the element text.
        if (originalClass == null) {
            throw new IllegalArgumentException("Failed to find original class in XML: '" + StringUtilities.formatElement(e) + "'");
        }
    }
}
