/*
 * Reduces element parsing to text parsing: subclasses receive the element's text with leading and
 * trailing whitespace removed.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import org.jdom.Element;

abstract class TextElementParser extends ElementParser {

    TextElementParser(String prefix, String localName) {
        super(prefix, localName);
    }

    @Override
    void parseElement(Element element) {
        parseText(element.getTextTrim());
    }

    abstract void parseText(String text);

}
