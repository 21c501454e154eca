/*
 * Builds a JDOM element named CloningValidationScroll, optionally holding a residue child whose
 * text is the residue in decimal, e.g. 42 gives "42".
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

import org.jdom.Element;

public class ScrollMessage extends Element {
    public ScrollMessage(int residue) {
        super("CloningValidationScroll");
        Element residueElement = new Element("residue");
        residueElement.addContent(Integer.toString(residue));
        addContent(residueElement);
    }

    public ScrollMessage() {
        super("CloningValidationScroll");
    }

}
