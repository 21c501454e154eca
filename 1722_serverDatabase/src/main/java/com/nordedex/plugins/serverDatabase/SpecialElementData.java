/*
 * Holds a special element's name, modification time and parsed XML content as final fields.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;

import org.jdom.Element;

public final class SpecialElementData {
    public final Element xml;
    public final Timestamp modified;
    public final String name;

    /**
     * The constructor takes name first, then xml and modified, which differs from the field order.
     */
    public SpecialElementData(String name, Element xml, Timestamp modified) {
        this.xml = xml;
        this.modified = modified;
        this.name = name;
    }
}
