package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for applyUserGroupRoleSettings complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="applyUserGroupRoleSettings">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://service.webservice.serverDatabase.plugins.nordedex.com/}remoteGroup" minOccurs="0"/>
 *         &lt;element name="arg1" type="{http://service.webservice.serverDatabase.plugins.nordedex.com/}remoteRoleEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "applyUserGroupRoleSettings", propOrder = {
    "arg0",
    "arg1"
})
public class ApplyUserGroupRoleSettings {

    // The group is optional and is omitted when null. Role entries are held in a list that only
    // comes into being on first access.
    protected RemoteGroup arg0;
    protected List<RemoteRoleEntry> arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteGroup }
     *     
     */
    public RemoteGroup getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteGroup }
     *     
     */
    public void setArg0(RemoteGroup value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg1 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg1().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RemoteRoleEntry }
     * 
     * 
     */
    public List<RemoteRoleEntry> getArg1() {
        // The list is created lazily, so it stays null until getArg1 is called. An untouched
        // instance then marshals with no arg1 elements. Callers always get a list back, never
        // null, and adding to it changes this object.
        if (arg1 == null) {
            arg1 = new ArrayList<RemoteRoleEntry>();
        }
        return this.arg1;
    }

}
