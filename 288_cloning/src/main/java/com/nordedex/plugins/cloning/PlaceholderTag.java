/*
 * A CloningTag subclass with no state of its own; the XML constructor ignores the element it
 * receives.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import org.jdom.Element;

public class PlaceholderTag extends CloningTag {

    public PlaceholderTag() {

    }

    public PlaceholderTag(Element jdomElement) throws XMLSerializationException {

    }
}
