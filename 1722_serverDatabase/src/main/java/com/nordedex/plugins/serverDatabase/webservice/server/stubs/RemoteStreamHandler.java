package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for remoteStreamHandler complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="remoteStreamHandler">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="handler" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteStreamHandler", propOrder = {
    "handler",
    "size"
})
@XmlSeeAlso({
    // Listing the subclass lets JAXB bind a remoteStreamHandlerWithId element to that subclass
    // when a field is declared as this base type, so the extra id survives unmarshalling.
    RemoteStreamHandlerWithId.class
})
public class RemoteStreamHandler {

    // The MIME type makes the binary content travel as an octet stream; with MTOM enabled it can
    // go as an attachment instead of inline base64 text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler handler;
    // A primitive long, so size is always written and reads back as zero when never set, unlike
    // the optional handler.
    protected long size;

    /**
     * Gets the value of the handler property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getHandler() {
        // May be null, since the schema makes handler optional.
        return handler;
    }

    /**
     * Sets the value of the handler property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setHandler(DataHandler value) {
        this.handler = value;
    }

    /**
     * Gets the value of the size property.
     * 
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     */
    public void setSize(long value) {
        this.size = value;
    }

}
