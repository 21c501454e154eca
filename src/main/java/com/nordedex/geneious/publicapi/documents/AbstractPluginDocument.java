/*
 * Implements the common storage of a plugin document: field values, displayable fields, a base
 * element, a URN, a creation date and referenced document URNs. All of these live in one
 * Properties holder created lazily; it stays null until some value is stored, so getters return
 * null or empty collections on a fresh document. toXML writes each piece as a child of one root
 * element, and fromXML reads them back. fromXML calls createFromBaseElement before reading field
 * values, so fields a subclass sets from the base element win over the stored ones.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public abstract class AbstractPluginDocument implements PluginDocument {

    /**
     * Null means nothing has been stored yet; hasProperties exposes this.
     */
    private Properties properties;

    private static class Properties {
        private Map<String, Object> fieldValues = new HashMap<String, Object>(0);
        private List<DocumentField> displayableFields = new ArrayList<DocumentField>(0);
        private Element baseElement = null;
        private URN urn = null;
        private Date creationDate;
        List<URN> referencedDocumentUrns = new ArrayList<URN>(0);
    }

    /**
     * A null date leaves properties unallocated.
     */
    public AbstractPluginDocument(Date creationDate) {
        setCreated(creationDate);
    }

    /**
     * The URN is set first; with both arguments null no holder is created.
     */
    public AbstractPluginDocument(Date creationDate, URN urn) {
        setURN(urn);
        setCreated(creationDate);
    }

    /**
     * Delegates with a null date, so a document built this way starts with no properties.
     */
    public AbstractPluginDocument() {
        this(null);
    }

    public Element getBaseElement() {
        if(properties == null) {
            return null;
        }
        return (Element)properties.baseElement;
    }

    public String getBaseElementString() {
        return new XMLOutputter().outputString(getBaseElement());
    }

    /**
     * A null element on an empty document is a no-op; on a document that already has properties it
     * clears the stored element.
     */
    public void setBaseElement(Element element){
        if(properties == null && element == null) {
            return;
        }
        if(properties == null) {
            properties = new Properties();
        }
        properties.baseElement = element;
    }

    /**
     * Empty hook that fromXML calls with the restored base element, before field values are read.
     */
    public void createFromBaseElement(Element element) {
        
    }

    public final Object getFieldValue(String code) {
        if(properties == null) {
            return null;
        }
        // The created date is served from creationDate rather than the map, so a map entry stored
        // under that code is never returned here.
        if (code != null && code.equals(DocumentField.CREATED_FIELD.getCode())) {
            return properties.creationDate;
        }
        return properties.fieldValues.get(code);
    }

    /**
     * The codes of the field values stored with setFieldValue (the created date is not among them).
     */
    public Set<String> getFieldValueCodes() {
        if(properties == null) {
            return Collections.emptySet();
        }
        // Returns the map's own key set rather than a copy.
        return properties.fieldValues.keySet();
    }

    /**
     * A null value on an empty document is skipped. Otherwise the null is stored under the code
     * like any other value.
     */
    public void setFieldValue(String code, Object value) {
        if(properties == null && value == null) {
            return;
        }
        if(properties == null) {
            properties = new Properties();
        }
        properties.fieldValues.put(code, value);
    }

    /**
     * Sets the value of the field, adding the field to the displayable fields if it is not one yet.
     */
    public void setFieldValue(DocumentField field, Object value) {
        // Relies on DocumentField equality to avoid adding the same field twice through this
        // method.
        if(properties == null || !properties.displayableFields.contains(field)) {
            addDisplayableField(field);
        }
        setFieldValue(field.getCode(), value);
    }

    public void setFieldValues(Map<String, Object> fieldValues) {
        if(properties == null) {
            properties = new Properties();
        }
        // Keeps the caller's map itself as the store, so later changes on either side are shared.
        properties.fieldValues = fieldValues;
    }

    protected final void setURN(URN urn) {
        if(properties == null && urn == null) {
            return;
        }
        if(properties == null) {
            properties = new Properties();
        }
        properties.urn = urn;
    }

    protected final void setCreated(Date date) {
        if(properties == null && date == null) {
            return;
        }
        if(properties == null) {
            properties = new Properties();
        }
        properties.creationDate = date;
    }

    public final URN getURN() {
        if(properties == null) {
            return null;
        }
        return properties.urn;
    }

    public final Date getCreationDate() {
        if(properties == null) {
            return null;
        }
        return properties.creationDate;
    }

    /**
     * With no properties this returns an empty root. Otherwise each present piece becomes a child:
     * base, fields, urn, created, storedFields and referencedDocuments.
     */
    public Element toXML() {
        Element rootE = new Element("XMLSerialisableRootElement");
        if(properties != null) {
            if(properties.baseElement != null) {
                Element baseElemWrapper = new Element("base");
                // A JDOM element may have only one parent, so the stored element is replaced by a
                // detached clone before it is wrapped; afterwards getBaseElement returns that
                // clone, now attached to the returned tree.
                properties.baseElement = (Element) properties.baseElement.clone();
                baseElemWrapper.addContent(properties.baseElement);
                rootE.addContent(baseElemWrapper);
            }

            // The serializer helpers can return null, and a null result leaves that child out.
            Element fieldsXML = XMLSerializer.fieldValuesToElement("fields",properties.fieldValues);
            if (fieldsXML != null) {
                rootE.addContent(fieldsXML);
            }
            Element urn = XMLSerializer.fieldValueToElement("urn",properties.urn);
            if (urn != null) {
                rootE.addContent(urn);
            }
            Element creationDate = XMLSerializer.fieldValueToElement("created",properties.creationDate);
            if (creationDate != null) {
                rootE.addContent(creationDate);
            }

            // Each displayable field is written as a "field" element.
            if(properties.displayableFields.size() != 0) {
                Element storedFieldsElem = new Element("storedFields");
                for(DocumentField field : properties.displayableFields) {
                    storedFieldsElem.addContent(XMLSerializer.classToXML("field", field));
                }
                rootE.addContent(storedFieldsElem);
            }

            if(properties.referencedDocumentUrns.size() != 0) {
                Element referencedUrnsElem = new Element("referencedDocuments");
                for(URN urn1 : properties.referencedDocumentUrns) {
                    referencedUrnsElem.addContent(urn1.toXML("URN"));
                }
                rootE.addContent(referencedUrnsElem);
            }
        }
        return rootE;
    }

    /**
     * Adds to the current state instead of replacing it: displayable fields and referenced URNs
     * are appended, and fields already present are kept.
     */
    public void fromXML(Element rootE) throws XMLSerializationException {
        Element baseElemWrapper = rootE.getChild("base");
        if(baseElemWrapper != null) {
            // Only the first child of the base wrapper is used; an empty wrapper makes get(0)
            // throw IndexOutOfBoundsException.
            Element baseElem = (Element) baseElemWrapper.getChildren().get(0);
            setBaseElement(baseElem);
            createFromBaseElement(baseElem);
        }

        Element fieldsElement = rootE.getChild("fields");
        if (fieldsElement != null) {
            if(properties == null)
                properties = new Properties();
            Element fieldElement = new Element("fields");

            for (Object o : fieldsElement.getChildren()) {
                Element elem = (Element) o;
                // Example: if createFromBaseElement already stored "name", the "name" child under
                // fields is not copied and the existing value stays.
                if (!properties.fieldValues.containsKey(elem.getName())) {
                    // Fields already set (e.g. by createFromBaseElement) take precedence,
                    // so only fields that are not yet initialized are parsed from the XML
                    fieldElement.addContent((Element)elem.clone());
                }
            }
            // The parser is only called when at least one field is left after the filtering above.
            if(fieldElement.getChildren().size() > 0) {
                XMLSerializer.fieldsFromElement(fieldElement, properties.fieldValues);
            }
        }
        Element urnElem = rootE.getChild("urn");
        if(urnElem != null) {
            if(properties == null) {
                properties = new Properties();
            }
            properties.urn = (URN) XMLSerializer.getFieldValue(urnElem);
        }
        Element creationDateElem = rootE.getChild("created");
        if(creationDateElem != null) {
            if(properties == null) {
                properties = new Properties();
            }
            properties.creationDate = (Date) XMLSerializer.getFieldValue(creationDateElem);
        }
        Element storedFieldsElem = rootE.getChild("storedFields");
        if(storedFieldsElem != null) {
            if(properties == null)
                properties = new Properties();
            // Only "field" children are read; one that fails to parse is printed and skipped, and
            // the rest are still loaded.
            List fields = storedFieldsElem.getChildren("field");
            for(Object field : fields) {
                if(field instanceof Element) {
                    Element fieldElem = (Element) field;
                    try {
                        properties.displayableFields.add(XMLSerializer.classFromXML(fieldElem, DocumentField.class));
                    } catch(XMLSerializationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Element referencedUrnsElem = rootE.getChild("referencedDocuments");
        if(referencedUrnsElem != null) {
            // Malformed URNs are printed and skipped, and null results are ignored.
            List urnElems = referencedUrnsElem.getChildren("URN");
            for(Object o : urnElems) {
                Element urnElement = (Element)o;
                try {
                    URN urn = URN.fromXML(urnElement);
                    if (urn != null) {
                        addReferencedDocumentUrn(urn);
                    }
                } catch(MalformedURNException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds without a duplicate check; see setFieldValue(DocumentField, Object) for the checked
     * path.
     */
    public void addDisplayableField(DocumentField field) {
        if(properties == null) {
            properties = new Properties();
        }
        properties.displayableFields.add(field);
    }

    public List<DocumentField> getDisplayableFields() {
        if(properties == null) {
            return Collections.emptyList();
        }
        // Returns the stored list itself, so callers can change it.
        return properties.displayableFields;
    }

    public void addReferencedDocumentUrn(URN urn) {
        if(properties == null) {
            properties = new Properties();
        }
        properties.referencedDocumentUrns.add(urn);
    }

    public List<URN> getReferencedDocumentUrns() {
        if(properties == null) {
            return Collections.emptyList();
        }
        // Read-only view; use addReferencedDocumentUrn and clearReferencedDocumentUrns to change
        // the list.
        return Collections.unmodifiableList(properties.referencedDocumentUrns);
    }

    /**
     * Does not allocate properties on an empty document.
     */
    public void clearReferencedDocumentUrns() {
        if(properties != null) {
            properties.referencedDocumentUrns.clear();
        }
    }

    public boolean hasProperties() {
        return properties != null;
    }
}
