/*
 * Holds the raw text passed to setValue for one matched element, such as the record definition,
 * until reset sets it back to null.
 */
package com.nordedex.plugins.ncbi.documents.importer;

/**
 * Handles elements that should be parsed as a String
 */
class StringElementHandler extends ValueHandler {
    private String value;

    StringElementHandler(String prefix, String expectedTag) {
        super(prefix, expectedTag);
    }

    @Override
    void setValue(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    void reset() {
        this.value = null;
    }
}
