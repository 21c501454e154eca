package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a group with a role entry; both references may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteGroupRoleEntry", propOrder = {
        "group",
        "role"
})
public class RemoteGroupRoleEntry {

    protected RemoteGroup group;
    protected RemoteRoleEntry role;

    /**
     * Gets the value of the group property.
     */
    public RemoteGroup getGroup() {
        return group;
    }

    /**
     * Sets the value of the group property.
     */
    public void setGroup(RemoteGroup value) {
        this.group = value;
    }

    /**
     * Gets the value of the role property.
     */
    public RemoteRoleEntry getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     */
    public void setRole(RemoteRoleEntry value) {
        this.role = value;
    }

}
