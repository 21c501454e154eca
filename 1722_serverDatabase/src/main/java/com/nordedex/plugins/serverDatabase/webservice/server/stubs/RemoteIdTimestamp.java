package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Used to hold an id and a timestamp of when it was last modified
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteIdTimestamp", propOrder = {
        "id",
        "timestamp"
})
public class RemoteIdTimestamp {

    // id is a primitive int and timestamp a primitive long, so both default to 0 when unset.
    protected int id;
    protected long timestamp;

    /**
     * Gets the value of the id property.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * Gets the value of the timestamp property.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     */
    public void setTimestamp(long value) {
        this.timestamp = value;
    }

}
