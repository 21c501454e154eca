/*
 * Mutable holder for a cloud item's id, containing folder id, name, XML element and permission;
 * all fields are public and may be reassigned after construction.
 */
package com.nordedex.plugins.cloud.primitives;

import java.util.UUID;

import org.jdom.Element;

public class CloudItem {
    public UUID id;
    public UUID folderId;
    public String name;
    public Element element;
    public Permission permission;

    public CloudItem(
            UUID id,
            UUID folderId,
            String name,
            Element element,
            Permission permission) {
        this.id = id;
        this.folderId = folderId;
        this.name = name;
        this.element = element;
        this.permission = permission;
    }
}
