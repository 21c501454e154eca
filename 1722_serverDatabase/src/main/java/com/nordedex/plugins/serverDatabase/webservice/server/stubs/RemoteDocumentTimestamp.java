package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean holding a document's id, URN and three timestamps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteDocumentTimestamp", propOrder = {
        "id",
        "urn",
        "timestamp",
        "globalXmlTimestamp",
        "userXmlTimestamp"
})
public class RemoteDocumentTimestamp {

    protected int id;
    protected String urn;
    // timestamp is a primitive long and is always present, but the two XML timestamps are boxed
    // Longs that may be null.
    protected long timestamp;
    // A null here is left out of the message, so callers must check before unboxing to long.
    protected Long globalXmlTimestamp;
    protected Long userXmlTimestamp;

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
     * Gets the value of the urn property.
     */
    public String getUrn() {
        return urn;
    }

    /**
     * Sets the value of the urn property.
     */
    public void setUrn(String value) {
        this.urn = value;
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

    /**
     * Gets the value of the globalXmlTimestamp property.
     */
    public Long getGlobalXmlTimestamp() {
        return globalXmlTimestamp;
    }

    /**
     * Sets the value of the globalXmlTimestamp property.
     */
    public void setGlobalXmlTimestamp(Long value) {
        this.globalXmlTimestamp = value;
    }

    /**
     * Gets the value of the userXmlTimestamp property.
     */
    public Long getUserXmlTimestamp() {
        return userXmlTimestamp;
    }

    /**
     * Sets the value of the userXmlTimestamp property.
     */
    public void setUserXmlTimestamp(Long value) {
        this.userXmlTimestamp = value;
    }

}
