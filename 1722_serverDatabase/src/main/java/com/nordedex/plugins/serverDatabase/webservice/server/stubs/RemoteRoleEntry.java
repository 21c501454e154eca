package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Role entry linking an entity name and id to a role id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteRoleEntry", propOrder = {
        "entityName",
        "entityId",
        "roleId"
})
public class RemoteRoleEntry {

    protected String entityName;
    // entityId and roleId are primitive ints and default to 0 when unset.
    protected int entityId;
    protected int roleId;

    /**
     * Gets the value of the entityName property.
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Sets the value of the entityName property.
     */
    public void setEntityName(String value) {
        this.entityName = value;
    }

    /**
     * Gets the value of the entityId property.
     */
    public int getEntityId() {
        return entityId;
    }

    /**
     * Sets the value of the entityId property.
     */
    public void setEntityId(int value) {
        this.entityId = value;
    }

    /**
     * Gets the value of the roleId property.
     */
    public int getRoleId() {
        return roleId;
    }

    /**
     * Sets the value of the roleId property.
     */
    public void setRoleId(int value) {
        this.roleId = value;
    }

}
