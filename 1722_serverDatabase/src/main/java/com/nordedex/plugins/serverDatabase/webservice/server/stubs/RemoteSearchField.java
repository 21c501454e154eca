package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a code string with field XML; both may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteSearchField", propOrder = {
        "code",
        "fieldXml"
})
public class RemoteSearchField {

    protected String code;
    protected String fieldXml;

    /**
     * Gets the value of the code property.
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the value of the fieldXml property.
     */
    public String getFieldXml() {
        return fieldXml;
    }

    /**
     * Sets the value of the fieldXml property.
     */
    public void setFieldXml(String value) {
        this.fieldXml = value;
    }

}
