package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getUrnsForDocumentsFromFoldersMatchingQuery complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getUrnsForDocumentsFromFoldersMatchingQuery">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="arg1" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *         &lt;element name="arg2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUrnsForDocumentsFromFoldersMatchingQuery", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
public class GetUrnsForDocumentsFromFoldersMatchingQuery {

    // Each entry of the list becomes its own repeated arg0 element; the type is given because the
    // element type of a generic list is erased at runtime.
    @XmlElement(type = Integer.class)
    protected List<Integer> arg0;
    // Nillable, so a null entry is written as an element with xsi:nil rather than skipped. That
    // keeps the element count equal to the list size: for example [a, null] gives two elements.
    @XmlElement(nillable = true)
    protected List<String> arg1;
    // Optional string, sent after both lists as the propOrder requires; null leaves it out.
    protected String arg2;

    /**
     * Gets the value of the arg0 property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <p/>
     * <pre>
     *    getArg0().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getArg0() {
        // The list is created lazily, so the getter never returns null; an empty list sends no
        // arg0 elements at all.
        if (arg0 == null) {
            arg0 = new ArrayList<Integer>();
        }
        // This is the live list, so add to it rather than looking for a setter.
        return this.arg0;
    }

    /**
     * Gets the value of the arg1 property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <p/>
     * <pre>
     *    getArg1().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArg1() {
        // The list is created lazily; null entries may be added and will be sent as nil elements.
        if (arg1 == null) {
            arg1 = new ArrayList<String>();
        }
        return this.arg1;
    }

    /**
     * Gets the value of the arg2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArg2() {
        return arg2;
    }

    /**
     * Sets the value of the arg2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArg2(String value) {
        this.arg2 = value;
    }

}
