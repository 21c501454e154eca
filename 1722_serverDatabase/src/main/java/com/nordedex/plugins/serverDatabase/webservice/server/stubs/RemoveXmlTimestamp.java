package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for removeXmlTimestamp complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="removeXmlTimestamp">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="documentUrnString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="isPerUser" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeXmlTimestamp", propOrder = {
    "documentUrnString",
    "key",
    "isPerUser",
    "timestamp"
})
public class RemoveXmlTimestamp {

    // Both strings are optional in the schema and may be null; the boolean and long are always
    // present.
    protected String documentUrnString;
    protected String key;
    // With this field named isPerUser, the boolean getter becomes isIsPerUser; renaming it would
    // change the element name on the wire.
    protected boolean isPerUser;
    // Defaults to zero when never set, and it is always sent, so zero is a value the receiver will
    // see.
    protected long timestamp;

    /**
     * Gets the value of the documentUrnString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentUrnString() {
        return documentUrnString;
    }

    /**
     * Sets the value of the documentUrnString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentUrnString(String value) {
        this.documentUrnString = value;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the isPerUser property.
     * 
     */
    public boolean isIsPerUser() {
        // The doubled prefix follows the JavaBeans rule for boolean getters applied to a field
        // already starting with is.
        return isPerUser;
    }

    /**
     * Sets the value of the isPerUser property.
     * 
     */
    public void setIsPerUser(boolean value) {
        this.isPerUser = value;
    }

    /**
     * Gets the value of the timestamp property.
     * 
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     * 
     */
    public void setTimestamp(long value) {
        this.timestamp = value;
    }

}
