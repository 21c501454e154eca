/*
 * Wraps an NCBI document-summary element for a gene entry that has been discontinued. Values come
 * from the element's "Id" child and from "Item" children found by their "Name" attribute.
 * Serialization does no copying: toXML returns the held element itself, and fromXML simply keeps
 * whatever element it is given.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class DiscontinuedGeneSummaryDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    /**
     * Null after the no-argument constructor until fromXML supplies an element; every getter
     * except getCreationDate dereferences it.
     */
    private Element element;

    public DiscontinuedGeneSummaryDocument(Element element) {
        this.element = element;
    }

    public DiscontinuedGeneSummaryDocument() {}

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> displayableFields = new ArrayList<DocumentField>();
        displayableFields.add(DocumentField.ORGANISM_FIELD);
        displayableFields.add(NucleotideGeneDocument.GENE_NAME_FIELD);
        displayableFields.add(NucleotideGeneDocument.GENE_DESCRIPTION_FIELD);
        displayableFields.add(NucleotideGeneDocument.GENE_LOCATION_FIELD);
        displayableFields.add(DocumentField.ACCESSION_FIELD);
        return displayableFields;
    }

    /**
     * Accession maps to the "Id" child, and organism maps to the "Orgname" item. Any other code is
     * looked up directly as an item name, which gives null when no such item exists.
     */
    @Override
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return element.getChildText("Id");
        }
        if(fieldCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getItem("Orgname");
        }
        String itemValue = getItem(fieldCodeName);
        if (itemValue != null) {
            return itemValue;
        }
        return null;
    }

    /**
     * Gives "<Name item> - <Id>", or null when there is no Name item, even if an Id exists.
     */
    @Override
    public String getName() {
        String nameFromSummary = getItem("Name");
        if(nameFromSummary==null) {
            return null;
        }
        return nameFromSummary+" - "+element.getChildText("Id");
    }

    @Override
    public URN getURN() {
        return new URN("gene-summary", "ncbi", element.getChildText("Id"));
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getDescription() {
        return getItem("Description");
    }

    public String toHTML() {
        return null;
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        return Geneious.MajorVersion.Version6_0;
    }

    /**
     * Returns the live element, so changes made to the returned XML also change this document.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        return element;
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.element = element;
    }

    private String getItem(String name) {
        return getItemText(element, name);
    }

    /**
     * Returns the text of the first "Item" child whose "Name" attribute equals name; for example,
     * name "Orgname" matches <Item Name="Orgname">. Returns null when no item matches. It is
     * static, so it can be applied to any summary element.
     */
    public static String getItemText(Element documentSummaryElement, String name) {
        List<Element> children = documentSummaryElement.getChildren("Item");
        Element itemElement = null;
        for(Element itemEl : children) {
            if(name.equals(itemEl.getAttributeValue("Name"))) {
                itemElement = itemEl;
                break;
            }
        }
        if(itemElement==null) {
            return null;
        }
        return itemElement.getText();
    }
}
