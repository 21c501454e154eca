package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for remoteFolderInformation complex type.
 * <pre>
 * <complexType name="remoteFolderInformation">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="folderId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="groupId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="modified" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="folderViewUrnString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="folderColourXmlString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="folderColourModified" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteFolderInformation", propOrder = {
    "folderId",
    "name",
    "groupId",
    "modified",
    "folderViewUrnString",
    "folderColourXmlString",
    "folderColourModified"
})
public class RemoteFolderInformation {

    // With XmlAccessType.FIELD, JAXB reads and writes these fields directly, so logic added to the
    // setters does not run during marshalling or unmarshalling. Every field name must also appear
    // in propOrder; renaming one without updating propOrder stops the JAXB context from being
    // created.
    protected int folderId;
    protected String name;
    protected int groupId;
    // folderId, groupId and modified are primitives because their schema elements are required.
    // They are always written, and if incoming XML lacks one, the field keeps its Java default of
    // 0.
    protected long modified;
    // The optional string elements are left out of the XML when their field is null.
    protected String folderViewUrnString;
    protected String folderColourXmlString;
    // This is a boxed Long because the schema marks the element minOccurs="0". Null means the
    // element is absent, which a primitive long could not express.
    protected Long folderColourModified;

    /**
     * Gets the value of the folderId property.
     * 
     */
    public int getFolderId() {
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
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the groupId property.
     * 
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     * 
     */
    public void setGroupId(int value) {
        this.groupId = value;
    }

    /**
     * Gets the value of the modified property.
     * 
     */
    public long getModified() {
        return modified;
    }

    /**
     * Sets the value of the modified property.
     * 
     */
    public void setModified(long value) {
        this.modified = value;
    }

    /**
     * Gets the value of the folderViewUrnString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFolderViewUrnString() {
        return folderViewUrnString;
    }

    /**
     * Sets the value of the folderViewUrnString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFolderViewUrnString(String value) {
        this.folderViewUrnString = value;
    }

    /**
     * Gets the value of the folderColourXmlString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFolderColourXmlString() {
        return folderColourXmlString;
    }

    /**
     * Sets the value of the folderColourXmlString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFolderColourXmlString(String value) {
        this.folderColourXmlString = value;
    }

    /**
     * Gets the value of the folderColourModified property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getFolderColourModified() {
        // This returns null when the element was absent, so assigning it to a long throws
        // NullPointerException on unboxing.
        return folderColourModified;
    }

    /**
     * Sets the value of the folderColourModified property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setFolderColourModified(Long value) {
        this.folderColourModified = value;
    }

}
