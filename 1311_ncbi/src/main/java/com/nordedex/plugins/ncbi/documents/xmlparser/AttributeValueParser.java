package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import org.jdom.Element;

/**
 * Parser for elements which store their text content as an attribute value. e.g.
 * <INSDSeq_locus value="HEXELTD01000128"/>
 */
public class AttributeValueParser extends StringElementParser {

    AttributeValueParser(String prefix, String localName, DocumentField field) {
        super(prefix, localName, field);
    }

    /**
     * Reads the "value" attribute when it is present, even if it is empty. Without the attribute
     * it falls back to the element's trimmed text.
     */
    @Override
    void parseElement(Element element) {
        String value = element.getAttributeValue("value");
        if(value == null) {
            super.parseElement(element);
        }
        else {
            super.parseText(value);
        }
    }
}
