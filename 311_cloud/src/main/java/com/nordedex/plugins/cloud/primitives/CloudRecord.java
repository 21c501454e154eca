package com.nordedex.plugins.cloud.primitives;

import java.util.UUID;

import org.jdom.Element;

/**
 * A record's id, label, XML state and whether it is synced.
 */
public class CloudRecord {
    /**
     * Fields are public and mutable.
     */
    public UUID id;
    public String label;

    public Element xmlState;

    public boolean synced;

    public CloudRecord(UUID id, String label, Element state, boolean synced) {
        this.id = id;
        this.label = label;
        this.xmlState = state;
        this.synced = synced;
    }
}
