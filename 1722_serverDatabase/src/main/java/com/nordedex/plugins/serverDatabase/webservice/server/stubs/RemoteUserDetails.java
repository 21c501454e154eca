package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for remoteUserDetails complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="remoteUserDetails">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="userId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="primaryGroupId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="groupsToRole" type="remoteRoleEntry" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteUserDetails", propOrder = {
    "userId",
    "primaryGroupId",
    "groupsToRole"
})
public class RemoteUserDetails {

    // Primitive int fields are always written and default to zero when never set, so zero cannot
    // be told apart from an unset value.
    protected int userId;
    protected int primaryGroupId;
    // Nillable entries let a null element in the list be sent as an explicit nil element rather
    // than being dropped.
    @XmlElement(nillable = true)
    protected List<RemoteRoleEntry> groupsToRole;

    /**
     * Gets the value of the userId property.
     * 
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Sets the value of the userId property.
     * 
     */
    public void setUserId(int value) {
        this.userId = value;
    }

    /**
     * Gets the value of the primaryGroupId property.
     * 
     */
    public int getPrimaryGroupId() {
        return primaryGroupId;
    }

    /**
     * Sets the value of the primaryGroupId property.
     * 
     */
    public void setPrimaryGroupId(int value) {
        this.primaryGroupId = value;
    }

    /**
     * Gets the value of the groupsToRole property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupsToRole property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGroupsToRole().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RemoteRoleEntry }
     * 
     * 
     */
    public List<RemoteRoleEntry> getGroupsToRole() {
        // The list is created on first access, so callers never see null even after unmarshalling
        // a message with no groupsToRole elements.
        if (groupsToRole == null) {
            groupsToRole = new ArrayList<RemoteRoleEntry>();
        }
        // The live list is returned, so adding or removing entries changes what is marshalled;
        // there is no setter by design.
        return this.groupsToRole;
    }

}
