/*
 * Holds one typed value for a matched element together with the DocumentField it belongs to, so a
 * caller can write getValue into that field; reset sets the value back to null.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Takes the value of a field, and puts it into a DocumentField.
 */
abstract class FieldElementHandler<T> extends ValueHandler {
    private final DocumentField field;
    private T value;

    FieldElementHandler(String prefix, String expectedTag, DocumentField field) {
        super(prefix, expectedTag);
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
        this.value = null;
    }
}
