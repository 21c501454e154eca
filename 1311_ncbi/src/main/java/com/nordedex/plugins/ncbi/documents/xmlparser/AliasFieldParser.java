/*
 * Parses a string field that can appear under either its primary element name or an alternate one,
 * letting the alternate element override whatever value the primary supplied.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;

import org.jdom.Element;

/**
* If a field has an alias parse that as well
*/
class AliasFieldParser extends StringElementParser {

    private final String alternateName;

    AliasFieldParser(String prefix, String alternateName, String localName, DocumentField field) {
        super(prefix, localName, field);
        this.alternateName = alternateName;
    }

    @Override
    protected boolean matchesName(String uri, String tagName) {
        for (String name : Arrays.asList(alternateName, tagName)) {
            if (super.matchesName(uri, name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void parseElement(Element element) {
            // The primary element only fills an unset or empty value, while the alias always
            // overwrites. This call reaches the override, which tests the element against the
            // alias name twice.
            if(getValue() == null || getValue().equals("") || matchesName(element.getName(), alternateName)) {
                super.parseElement(element);
            }
    }
}
