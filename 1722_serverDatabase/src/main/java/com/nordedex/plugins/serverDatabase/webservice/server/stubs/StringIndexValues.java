package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for stringIndexValues complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="stringIndexValues">
 *   &lt;complexContent>
 *     &lt;extension base="indexValues">
 *       &lt;sequence>
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="serializedValues" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringIndexValues", propOrder = {
    "size",
    "serializedValues"
})
public class StringIndexValues
    extends IndexValues
{

    // Written after the fields inherited from IndexValues, following propOrder; defaults to zero
    // when unset.
    protected int size;
    // The binary content is sent as an octet stream and may go as an MTOM attachment instead of
    // inline base64.
    @XmlMimeType("application/octet-stream")
    protected DataHandler serializedValues;

    /**
     * Gets the value of the size property.
     * 
     */
    public int getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     */
    public void setSize(int value) {
        this.size = value;
    }

    /**
     * Gets the value of the serializedValues property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getSerializedValues() {
        // May be null, since the schema marks serializedValues optional.
        return serializedValues;
    }

    /**
     * Sets the value of the serializedValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setSerializedValues(DataHandler value) {
        this.serializedValues = value;
    }

}
