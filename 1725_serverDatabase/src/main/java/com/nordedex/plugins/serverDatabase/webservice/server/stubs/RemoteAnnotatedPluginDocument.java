package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB transfer form of a document: its URN, referenced URNs, unread flag, binary payloads and
 * typed index values. The propOrder fixes element order on the wire, so adding a field means
 * updating it too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteAnnotatedPluginDocument", propOrder = {
    "urnString",
    "refUrnStrings",
    "unread",
    "annotatedDocumentHandler",
    "pluginDocumentHandler",
    "fileHandlers",
    "fileDataInDatabase",
    "booleanIndexValues",
    "docFieldHandlers",
    "dateIndexValues",
    "doubleIndexValues",
    "floatIndexValues",
    "integerIndexValues",
    "longIndexValues",
    "stringIndexValues"
})
public class RemoteAnnotatedPluginDocument {

    // Null when unset.
    protected String urnString;
    // Nillable, so null entries survive marshalling as nil elements.
    @XmlElement(nillable = true)
    protected List<String> refUrnStrings;
    // A primitive, so it defaults to false when the element is missing.
    protected boolean unread;
    // Sent as raw octet-stream binary data, which lets the transport send it as an attachment
    // rather than inline text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler annotatedDocumentHandler;
    // Binary payload with the same octet-stream handling as the annotated document.
    @XmlMimeType("application/octet-stream")
    protected DataHandler pluginDocumentHandler;
    // Nillable list; null items stay in place as nil elements.
    @XmlElement(nillable = true)
    protected List<FileDataHandler> fileHandlers;
    // Nillable list; null items stay in place as nil elements.
    @XmlElement(nillable = true)
    protected List<FileDataInDatabase> fileDataInDatabase;
    // Nillable list of boolean index values.
    @XmlElement(nillable = true)
    protected List<BooleanIndexValues> booleanIndexValues;
    // Each item is octet-stream binary data, and null items are kept as nil.
    @XmlElement(nillable = true)
    @XmlMimeType("application/octet-stream")
    protected List<DataHandler> docFieldHandlers;
    // Nillable list of date index values.
    @XmlElement(nillable = true)
    protected List<DateIndexValues> dateIndexValues;
    // Nillable list of double index values.
    @XmlElement(nillable = true)
    protected List<DoubleIndexValues> doubleIndexValues;
    // Nillable list of float index values.
    @XmlElement(nillable = true)
    protected List<FloatIndexValues> floatIndexValues;
    // Nillable list of integer index values.
    @XmlElement(nillable = true)
    protected List<IntegerIndexValues> integerIndexValues;
    // Nillable list of long index values.
    @XmlElement(nillable = true)
    protected List<LongIndexValues> longIndexValues;
    // Nillable list of string index values.
    @XmlElement(nillable = true)
    protected List<StringIndexValues> stringIndexValues;

    /**
     * Gets the value of the urnString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrnString() {
        return urnString;
    }

    /**
     * Sets the value of the urnString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrnString(String value) {
        this.urnString = value;
    }

    /**
     * Gets the value of the refUrnStrings property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refUrnStrings property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRefUrnStrings().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getRefUrnStrings() {
        // Every list getter here creates its list lazily, never returns null, and returns the live
        // list, so additions are marshalled.
        if (refUrnStrings == null) {
            refUrnStrings = new ArrayList<String>();
        }
        return this.refUrnStrings;
    }

    /**
     * Gets the value of the unread property.
     * 
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * Sets the value of the unread property.
     * 
     */
    public void setUnread(boolean value) {
        this.unread = value;
    }

    /**
     * Gets the value of the annotatedDocumentHandler property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getAnnotatedDocumentHandler() {
        // May be null if no payload was set.
        return annotatedDocumentHandler;
    }

    /**
     * Sets the value of the annotatedDocumentHandler property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setAnnotatedDocumentHandler(DataHandler value) {
        this.annotatedDocumentHandler = value;
    }

    /**
     * Gets the value of the pluginDocumentHandler property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getPluginDocumentHandler() {
        // May be null if no payload was set.
        return pluginDocumentHandler;
    }

    /**
     * Sets the value of the pluginDocumentHandler property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setPluginDocumentHandler(DataHandler value) {
        this.pluginDocumentHandler = value;
    }

    /**
     * Gets the value of the fileHandlers property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fileHandlers property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFileHandlers().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FileDataHandler }
     * 
     * 
     */
    public List<FileDataHandler> getFileHandlers() {
        // Lazily created; never null.
        if (fileHandlers == null) {
            fileHandlers = new ArrayList<FileDataHandler>();
        }
        return this.fileHandlers;
    }

    /**
     * Gets the value of the fileDataInDatabase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fileDataInDatabase property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFileDataInDatabase().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FileDataInDatabase }
     * 
     * 
     */
    public List<FileDataInDatabase> getFileDataInDatabase() {
        // Lazily created; never null.
        if (fileDataInDatabase == null) {
            fileDataInDatabase = new ArrayList<FileDataInDatabase>();
        }
        return this.fileDataInDatabase;
    }

    /**
     * Gets the value of the booleanIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the booleanIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBooleanIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BooleanIndexValues }
     * 
     * 
     */
    public List<BooleanIndexValues> getBooleanIndexValues() {
        // Lazily created; never null.
        if (booleanIndexValues == null) {
            booleanIndexValues = new ArrayList<BooleanIndexValues>();
        }
        return this.booleanIndexValues;
    }

    /**
     * Gets the value of the docFieldHandlers property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the docFieldHandlers property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocFieldHandlers().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DataHandler }
     * 
     * 
     */
    public List<DataHandler> getDocFieldHandlers() {
        // Lazily created; never null.
        if (docFieldHandlers == null) {
            docFieldHandlers = new ArrayList<DataHandler>();
        }
        return this.docFieldHandlers;
    }

    /**
     * Gets the value of the dateIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dateIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDateIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DateIndexValues }
     * 
     * 
     */
    public List<DateIndexValues> getDateIndexValues() {
        // Lazily created; never null.
        if (dateIndexValues == null) {
            dateIndexValues = new ArrayList<DateIndexValues>();
        }
        return this.dateIndexValues;
    }

    /**
     * Gets the value of the doubleIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the doubleIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDoubleIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DoubleIndexValues }
     * 
     * 
     */
    public List<DoubleIndexValues> getDoubleIndexValues() {
        // Lazily created; never null.
        if (doubleIndexValues == null) {
            doubleIndexValues = new ArrayList<DoubleIndexValues>();
        }
        return this.doubleIndexValues;
    }

    /**
     * Gets the value of the floatIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the floatIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFloatIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FloatIndexValues }
     * 
     * 
     */
    public List<FloatIndexValues> getFloatIndexValues() {
        // Lazily created; never null.
        if (floatIndexValues == null) {
            floatIndexValues = new ArrayList<FloatIndexValues>();
        }
        return this.floatIndexValues;
    }

    /**
     * Gets the value of the integerIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the integerIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIntegerIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IntegerIndexValues }
     * 
     * 
     */
    public List<IntegerIndexValues> getIntegerIndexValues() {
        // Lazily created; never null.
        if (integerIndexValues == null) {
            integerIndexValues = new ArrayList<IntegerIndexValues>();
        }
        return this.integerIndexValues;
    }

    /**
     * Gets the value of the longIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the longIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLongIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LongIndexValues }
     * 
     * 
     */
    public List<LongIndexValues> getLongIndexValues() {
        // Lazily created; never null.
        if (longIndexValues == null) {
            longIndexValues = new ArrayList<LongIndexValues>();
        }
        return this.longIndexValues;
    }

    /**
     * Gets the value of the stringIndexValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stringIndexValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStringIndexValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StringIndexValues }
     * 
     * 
     */
    public List<StringIndexValues> getStringIndexValues() {
        // Lazily created; never null.
        if (stringIndexValues == null) {
            stringIndexValues = new ArrayList<StringIndexValues>();
        }
        return this.stringIndexValues;
    }

}
