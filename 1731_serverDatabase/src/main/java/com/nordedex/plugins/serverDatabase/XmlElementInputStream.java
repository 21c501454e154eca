/*
 * An element input stream over a JDOM element, built with the current versions that
 * ElementVersions returns.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.ElementInputStream;

import java.io.IOException;

import org.jdom.Element;

/**
 * An ElementInputStream reading from a JDOM element.
 */
public class XmlElementInputStream extends ElementInputStream {
    public XmlElementInputStream(Element input) throws IOException {
        super(input, ElementVersions.getCurrentVersions());
    }
}
