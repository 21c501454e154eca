package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getGroupsUserCanEditResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getGroupsUserCanEditResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteGroup" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupsUserCanEditResponse", propOrder = {
    "_return"
})
public class GetGroupsUserCanEditResponse {

    // Mapped to the keyword element "return". There is no setter: JAXB and callers fill the live
    // list that the getter returns.
    @XmlElement(name = "return")
    protected List<RemoteGroup> _return;

    /**
     * Gets the value of the return property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <p/>
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link RemoteGroup }
     * 
     * 
     */
    public List<RemoteGroup> getReturn() {
        // The list is created lazily, so this getter never returns null even when the response had
        // no return elements. An empty list and an absent element therefore look the same.
        if (_return == null) {
            _return = new ArrayList<RemoteGroup>();
        }
        // This is the live list, not a copy, so changes to it change what is marshalled.
        return this._return;
    }

}
