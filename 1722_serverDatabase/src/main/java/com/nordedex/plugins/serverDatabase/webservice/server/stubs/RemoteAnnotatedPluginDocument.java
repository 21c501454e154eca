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
 * Web service bean holding a document's data streams, files and index values.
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

    // Field order must match the propOrder list above; adding a field without listing it there
    // breaks JAXB binding.
    protected String urnString;
    // Each list below is nillable, so a null entry is sent as an explicit nil element instead of
    // being dropped.
    @XmlElement(nillable = true)
    protected List<String> refUrnStrings;
    // Being a primitive boolean, unread is false unless set and is always sent.
    protected boolean unread;
    // The octet-stream MIME type lets these handlers be sent as binary attachments rather than
    // inline text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler annotatedDocumentHandler;
    @XmlMimeType("application/octet-stream")
    protected DataHandler pluginDocumentHandler;
    @XmlElement(nillable = true)
    protected List<FileDataHandler> fileHandlers;
    @XmlElement(nillable = true)
    protected List<FileDataInDatabase> fileDataInDatabase;
    @XmlElement(nillable = true)
    protected List<BooleanIndexValues> booleanIndexValues;
    // Every element of this list is binary data of the same octet-stream type.
    @XmlElement(nillable = true)
    @XmlMimeType("application/octet-stream")
    protected List<DataHandler> docFieldHandlers;
    @XmlElement(nillable = true)
    protected List<DateIndexValues> dateIndexValues;
    @XmlElement(nillable = true)
    protected List<DoubleIndexValues> doubleIndexValues;
    @XmlElement(nillable = true)
    protected List<FloatIndexValues> floatIndexValues;
    @XmlElement(nillable = true)
    protected List<IntegerIndexValues> integerIndexValues;
    @XmlElement(nillable = true)
    protected List<LongIndexValues> longIndexValues;
    @XmlElement(nillable = true)
    protected List<StringIndexValues> stringIndexValues;

    /**
     * Gets the value of the urnString property.
     */
    public String getUrnString() {
        return urnString;
    }

    /**
     * Sets the value of the urnString property.
     */
    public void setUrnString(String value) {
        this.urnString = value;
    }

    /**
     * Gets the value of the refUrnStrings property.
     */
    public List<String> getRefUrnStrings() {
        // Every list getter here creates an empty list on first call and returns the live list,
        // never a copy; there are no list setters, so contents are changed only by adding to what
        // the getter returns. An empty list and one never touched look the same to the caller.
        if (refUrnStrings == null) {
            refUrnStrings = new ArrayList<String>();
        }
        return this.refUrnStrings;
    }

    /**
     * Gets the value of the unread property.
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * Sets the value of the unread property.
     */
    public void setUnread(boolean value) {
        this.unread = value;
    }

    /**
     * Gets the value of the annotatedDocumentHandler property.
     */
    public DataHandler getAnnotatedDocumentHandler() {
        return annotatedDocumentHandler;
    }

    /**
     * Sets the value of the annotatedDocumentHandler property.
     */
    public void setAnnotatedDocumentHandler(DataHandler value) {
        this.annotatedDocumentHandler = value;
    }

    /**
     * Gets the value of the pluginDocumentHandler property.
     */
    public DataHandler getPluginDocumentHandler() {
        return pluginDocumentHandler;
    }

    /**
     * Sets the value of the pluginDocumentHandler property.
     */
    public void setPluginDocumentHandler(DataHandler value) {
        this.pluginDocumentHandler = value;
    }

    /**
     * Gets the value of the fileHandlers property.
     */
    public List<FileDataHandler> getFileHandlers() {
        if (fileHandlers == null) {
            fileHandlers = new ArrayList<FileDataHandler>();
        }
        return this.fileHandlers;
    }

    /**
     * Gets the value of the fileDataInDatabase property.
     */
    public List<FileDataInDatabase> getFileDataInDatabase() {
        if (fileDataInDatabase == null) {
            fileDataInDatabase = new ArrayList<FileDataInDatabase>();
        }
        return this.fileDataInDatabase;
    }

    /**
     * Gets the value of the booleanIndexValues property.
     */
    public List<BooleanIndexValues> getBooleanIndexValues() {
        if (booleanIndexValues == null) {
            booleanIndexValues = new ArrayList<BooleanIndexValues>();
        }
        return this.booleanIndexValues;
    }

    /**
     * Gets the value of the docFieldHandlers property.
     */
    public List<DataHandler> getDocFieldHandlers() {
        if (docFieldHandlers == null) {
            docFieldHandlers = new ArrayList<DataHandler>();
        }
        return this.docFieldHandlers;
    }

    /**
     * Gets the value of the dateIndexValues property.
     */
    public List<DateIndexValues> getDateIndexValues() {
        if (dateIndexValues == null) {
            dateIndexValues = new ArrayList<DateIndexValues>();
        }
        return this.dateIndexValues;
    }

    /**
     * Gets the value of the doubleIndexValues property.
     */
    public List<DoubleIndexValues> getDoubleIndexValues() {
        if (doubleIndexValues == null) {
            doubleIndexValues = new ArrayList<DoubleIndexValues>();
        }
        return this.doubleIndexValues;
    }

    /**
     * Gets the value of the floatIndexValues property.
     */
    public List<FloatIndexValues> getFloatIndexValues() {
        if (floatIndexValues == null) {
            floatIndexValues = new ArrayList<FloatIndexValues>();
        }
        return this.floatIndexValues;
    }

    /**
     * Gets the value of the integerIndexValues property.
     */
    public List<IntegerIndexValues> getIntegerIndexValues() {
        if (integerIndexValues == null) {
            integerIndexValues = new ArrayList<IntegerIndexValues>();
        }
        return this.integerIndexValues;
    }

    /**
     * Gets the value of the longIndexValues property.
     */
    public List<LongIndexValues> getLongIndexValues() {
        if (longIndexValues == null) {
            longIndexValues = new ArrayList<LongIndexValues>();
        }
        return this.longIndexValues;
    }

    /**
     * Gets the value of the stringIndexValues property.
     */
    public List<StringIndexValues> getStringIndexValues() {
        if (stringIndexValues == null) {
            stringIndexValues = new ArrayList<StringIndexValues>();
        }
        return this.stringIndexValues;
    }

}
