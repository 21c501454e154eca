/*
 * Holds the typed value a subclass parses from an element's text, together with the DocumentField
 * that value belongs to; the value is null until a parse sets it and again after reset.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Parses an element into a value associated with a {@link com.nordedex.geneious.publicapi.documents.DocumentField}
 */
abstract class FieldParser<T> extends TextElementParser {

    private final DocumentField field;
    private T value;

    FieldParser(String prefix, String localName, DocumentField field) {
        super(prefix, localName);
        this.field = field;
    }

    T getValue() {
        return value;
    }

    void setValue(T value) {
        this.value = value;
    }

    DocumentField getField() {
        return field;
    }

    @Override
    void reset() {
        value = null;
    }
}
