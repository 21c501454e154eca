package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Holds the columns, an optional default sort column and a per-document map of column code to
 * value. Change listeners fire on every add or remove of document properties.
 */
public final class FolderView implements XMLSerializable {

    private final List<DocumentField> propertyFields;
    private final DocumentField defaultSortingField;
    /**
     * Keyed by document URN, and a null URN is allowed as a key. Each inner map is stored as
     * passed in, not copied.
     */
    private final Map<URN, Map<String, Object>> values;

    /**
     * @param propertyFields      the columns in this from within the view
     * @param defaultSortingField the column in propertyFields to sort by. can be null
     * @see #addDocumentProperties
     */
    public FolderView(List<DocumentField> propertyFields, DocumentField defaultSortingField) {
        this.defaultSortingField = defaultSortingField;
        this.propertyFields = propertyFields;
        // Starts empty. The field lists given to the constructor are kept by reference.
        this.values = new HashMap<URN, Map<String, Object>>();
    }

    public FolderView(Element element) throws XMLSerializationException {
        // The sorting field is optional in XML because toXML writes it only when it is non-null.
        Element e = element.getChild("defaultSortingField");

        //noinspection unchecked
        this.propertyFields = (List<DocumentField>) XMLSerializer.getFieldValue(element.getChild("propertyFields"));
        // If the element is absent, this falls back to null, matching what toXML omits.
        this.defaultSortingField = (DocumentField) (e != null ? XMLSerializer.getFieldValue(element.getChild("defaultSortingField")) : null);

        //noinspection unchecked
        this.values = (Map<URN, Map<String, Object>>) XMLSerializer.getFieldValue(element.getChild("values"));
    }


    /**
     * Add entries for displaying in a folder view.
     * May be called multiple times with the same documentURN, new properties will replace the existing values.
     *
     * @param documentUrn               can be null
     * @param searchResultProperties map of DocumentField code to the property's value.  This must not be null.
     * @throws IllegalArgumentException if searchResultProperties is null
     */
    public void addDocumentProperties(URN documentUrn, Map<String, Object> searchResultProperties) {
        if (searchResultProperties == null) {
            // A null map is rejected so that getPropertiesForDocument can use a null return to
            // mean "not present".
            throw new IllegalArgumentException("searchResultProperties must not be null for docuemnt " + documentUrn);
        }
        // Replaces any earlier map for the same URN.
        values.put(documentUrn, searchResultProperties);
        // Fires after the map is updated, so listeners see the new state.
        changeListenerManager.fire();
    }

    /**
     * This field is declared after the constructors, but Java initializes it before any
     * constructor body runs.
     */
    private final SimpleListenerManager changeListenerManager = new SimpleListenerManager();
    public void addChangeListener(SimpleListener changeListener) {
        changeListenerManager.add(changeListener);
    }
    public void removeChangeListener(SimpleListener changeListener) {
        changeListenerManager.remove(changeListener);
    }

    public void removeDocumentProperties(URN documentUrn) {
        values.remove(documentUrn);
        // Fires even when the URN was not present.
        changeListenerManager.fire();
    }

    /**
     * Gets a list of the URNs of the Documents that currently have properties in this FolderView.
     */
    public List<URN> getDocumentUrns() {
        // Returns a snapshot copy, so callers can iterate while documents are being added or
        // removed.
        return new ArrayList<URN>(values.keySet());
    }

    /**
     * Gets the map of search result properties for a given document.
     *
     * @param documentUrn The URN of the document to find properties for.
     * @return the properties, or null if documentUrn is not present in this FolderView.
     */
    public Map<String, Object> getPropertiesForDocument(URN documentUrn) {
        return values.get(documentUrn);
    }

    /**
     * The list of fields supported by this FolderView, i.e. in this folder view each row will have a column for each of these fields.
     */
    public List<DocumentField> getPropertyFields() {
        // Returns the list itself, so changes by the caller affect this view.
        return propertyFields;
    }

    /**
     * The default field to sort the rows in this table.
     * @return The field to sort by, or null if no default sorting is required.
     */
    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    public Element toXML() {
        // The root name is fixed. The XML constructor reads only the children, not the root name.
        Element x = new Element("XMLSerialisableRootElement");
        x.addContent(XMLSerializer.fieldValueToElement("propertyFields", propertyFields));
        if(defaultSortingField != null) {
            x.addContent(XMLSerializer.fieldValueToElement("defaultSortingField", defaultSortingField));
        }
        x.addContent(XMLSerializer.fieldValueToElement("values", values));
        return x;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // The fields are final, so state can only be restored through the Element constructor.
        throw new UnsupportedOperationException("Use element constructor instead");
    }
}
