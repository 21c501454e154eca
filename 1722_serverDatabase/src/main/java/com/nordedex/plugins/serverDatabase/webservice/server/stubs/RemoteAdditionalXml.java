package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for a list of xml streams
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteAdditionalXml", propOrder = {
        "timestamp",
        "xmlStreams"
})
public class RemoteAdditionalXml {

    // Timestamp is a boxed Long, so it may be null and is then left out of the message; callers
    // must check before unboxing.
    protected Long timestamp;
    // With nillable set, null list entries are written as explicit nil elements.
    @XmlElement(nillable = true)
    protected List<RemoteStreamHandlerWithId> xmlStreams;

    /**
     * Gets the value of the timestamp property.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     */
    public void setTimestamp(Long value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the xmlStreams property.
     */
    public List<RemoteStreamHandlerWithId> getXmlStreams() {
        // The list is created on first access and callers add to the returned live list; there is
        // no setter, so this is the only way to fill it.
        if (xmlStreams == null) {
            xmlStreams = new ArrayList<RemoteStreamHandlerWithId>();
        }
        return this.xmlStreams;
    }

}
