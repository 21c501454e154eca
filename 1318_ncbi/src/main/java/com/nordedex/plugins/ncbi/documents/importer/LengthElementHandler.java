/*
 * Holds the record length parsed from its element, -1 until a numeric value arrives or after
 * reset; text that is not a number keeps the previous value.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import org.jdom.Element;

public class LengthElementHandler extends ValueHandler {
    private int length = -1;

    LengthElementHandler(String prefix) {
        super(prefix, "length");
    }

    @Override
    void setValue(String value) {
        try {
            length = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }
    }

    @Override
    boolean tryHandle(Element element) {
        // Returns false even after reading, so GenBankRecordHandler keeps offering the element and
        // finally copies it into the record XML.
        super.tryHandle(element);
        return false;
    }

    public int getLength() {
        return length;
    }

    @Override
    void reset() {
        length = -1;
    }
}
