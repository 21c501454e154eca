package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;

import org.jdom.Element;

/**
 * Represents a document in a database that has been changed.
 */
final class ChangedDocument {
    final int id;
    final String urn;
    final Element element;
    final Timestamp modified;

    public ChangedDocument(int id, String urn, Element element, Timestamp modified) {
        this.id = id;
        this.element = element;
        this.modified = modified;
        this.urn = urn;
    }
}
