/*
 * Builds a SCROLL JDOM element whose single residue child holds the given residue index as decimal
 * text.
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class ScrollMessage extends Element {

    public ScrollMessage(int residueIndex) {
        super(MessageTypes.SCROLL);

        Element indexElement = new Element("residue");
        indexElement.addContent(Integer.toString(residueIndex));
        addContent(indexElement);
    }
}
