package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A hidden document that references other documents, so that the database keeps them (and they can be
 * found again) while the reference document exists, e.g. documents copied to the clipboard or the input
 * of an operation in progress. Each URN is written as a "URN" element.
 */
public class ReferenceDocument implements PluginDocument, PluginDocument.ReferencedDocumentsNotLoaded {
    private static final String URN_ELEMENT = "URN";
    private static final String CREATED_ELEMENT = "created";

    private List<URN> urns = new ArrayList<URN>();
    private Date creationDate = new Date();

    /**
     * For deserialization: {@link #fromXML(Element)} fills it in.
     */
    public ReferenceDocument() {
    }

    public ReferenceDocument(List<URN> urns) {
        this.urns = new ArrayList<URN>(urns);
    }

    /**
     * @return whether this document references exactly these documents, in any order
     */
    public boolean refersTo(List<URN> otherUrns) {
        return urns.size() == otherUrns.size() && urns.containsAll(otherUrns) && otherUrns.containsAll(urns);
    }

    public String getName() {
        return "References to " + urns.size() + " document" + (urns.size() == 1 ? "" : "s");
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return "";
    }

    public String toHTML() {
        return null;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public Element toXML() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(new Element(CREATED_ELEMENT).setText(Long.toString(creationDate.getTime())));
        for (URN urn : urns) {
            root.addContent(urn.toXML(URN_ELEMENT));
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        List<URN> read = new ArrayList<URN>();
        for (Object child : element.getChildren(URN_ELEMENT)) {
            try {
                read.add(URN.fromXML((Element) child));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Malformed URN in reference document: " + e.getMessage(), e);
            }
        }
        urns = read;
        String created = element.getChildText(CREATED_ELEMENT);
        try {
            creationDate = created == null ? new Date() : new Date(Long.parseLong(created));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid creation date in reference document: " + created, e);
        }
    }
}
