package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for urnsToFolderId complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="urnsToFolderId">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="folderId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="urnStrings" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "urnsToFolderId", propOrder = {
    "folderId",
    "urnStrings"
})
public class UrnsToFolderId {

    protected int folderId;
    // Nillable entries mean a null string in the list is written as an explicit nil element, not
    // skipped.
    @XmlElement(nillable = true)
    protected List<String> urnStrings;

    /**
     * Gets the value of the folderId property.
     * 
     */
    public int getFolderId() {
        // Returns zero when never set, since the field is a primitive int.
        return folderId;
    }

    /**
     * Sets the value of the folderId property.
     * 
     */
    public void setFolderId(int value) {
        this.folderId = value;
    }

    /**
     * Gets the value of the urnStrings property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the urnStrings property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUrnStrings().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getUrnStrings() {
        // The list is created on first access, so callers never see null even when no urnStrings
        // arrived.
        if (urnStrings == null) {
            urnStrings = new ArrayList<String>();
        }
        // Live list: edits made through it are marshalled directly, so there is no setter.
        return this.urnStrings;
    }

}
