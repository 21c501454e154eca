/*
 * Stores the text it is given unchanged as the string value; each parse replaces the previous
 * value.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.geneious.publicapi.documents.DocumentField;

class StringElementParser extends FieldParser<String> {

    StringElementParser(String prefix, String localName, DocumentField field) {
        super(prefix, localName, field);
    }

    @Override
    void parseText(String text) {
        setValue(text);
    }
}
