/*
 * Presents a discontinued gene summary as a plugin document backed directly by a JDOM summary
 * element. Most values come from Item children looked up by their Name attribute, while the
 * accession, the name suffix and the URN use the element's Id child. toXML returns the held
 * element itself and fromXML replaces it, so an instance made with the no-argument constructor
 * needs fromXML before any getter runs.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DiscontinuedGeneSummaryDocument implements PluginDocument {

    private Element summary;

    public DiscontinuedGeneSummaryDocument(Element summary) {
        this.summary = summary;
    }

    //for xmlserialisable instanitiation
    public DiscontinuedGeneSummaryDocument() {
    }

    /**
     * Builds a new list on each call. The string fields' codes match Item names, which
     * getFieldValue reads through getChildText.
     */
    public List<DocumentField> getDisplayableFields() {
        List ret = new ArrayList();
        ret.add(DocumentField.ORGANISM_FIELD);
        ret.add(DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource"));
        ret.add(DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID"));
        ret.add(DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases"));
        ret.add(DocumentField.ACCESSION_FIELD);
        return ret;
    }

    public Object getFieldValue(String code) {
        if (code.equals(DocumentField.ACCESSION_FIELD.getCode()))
            return summary.getChildText("Id");
        if (code.equals(DocumentField.ORGANISM_FIELD.getCode()))
            return getChildText("Orgname");

        // Any other code is read as an Item name, and a missing Item gives null.
        String value = getChildText(code);
        if (value != null)
            return value;
        return null;
    }

    public String getName() {
        String name = getChildText("Name");
        if (name == null)
            return null;
        // For example, Name FOO with Id 42 gives FOO - 42, and without a Name Item the name is
        // null.
        return name + " - " + summary.getChildText("Id");
    }

    public URN getURN() {
        return new URN("gene-summary", "ncbi", summary.getChildText("Id"));
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return getChildText("Description");
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return summary;
    }

    public void fromXML(Element rootElement) throws XMLSerializationException {
        summary = rootElement;
    }

    private String getChildText(String name) {
        return getChildText(summary, name);
    }

    /**
     * Returns the text of the first Item whose Name attribute equals name, or null if none
     * matches. Only direct children are searched.
     */
    public static String getChildText(Element summary, String name) {
        Element matching = null;
        List children = summary.getChildren("Item");
        for (Object o : children) {
            Element child = (Element) o;
            if (name.equals((child.getAttributeValue("Name")))) {
                matching = child;
                break;
            }
        }
        if (matching == null)
            return null;
        return matching.getText();
    }
}
