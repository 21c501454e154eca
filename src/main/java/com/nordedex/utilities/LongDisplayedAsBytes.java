/*
 * Wraps a byte count so it compares and converts numerically as a Number yet shows as a size text
 * through StringUtilities.bytesToString. It is saved as one element whose text is the decimal
 * count, and fromXML reads that text back into an instance made with the no-argument constructor.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import org.jdom.Element;

/**
 * A number of bytes (such as a document size) that displays as KB, MB or GB.
 */
public class LongDisplayedAsBytes extends Number implements XMLSerializable, Comparable<LongDisplayedAsBytes> {

    private long value;

    public LongDisplayedAsBytes(long value) {
        this.value = value;
    }

    /**
     * For {@link #fromXML(Element)}.
     */
    public LongDisplayedAsBytes() {
    }

    @Override
    public int intValue() {
        // The cast keeps only the low 32 bits, so counts of 2^31 bytes and more do not survive
        // intValue.
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int compareTo(LongDisplayedAsBytes other) {
        return Long.compare(value, other.value);
    }

    @Override
    public String toString() {
        return StringUtilities.bytesToString(value);
    }

    @Override
    public Element toXML() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.setText(Long.toString(value));
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            // The text is trimmed first; empty or non-numeric text becomes an
            // XMLSerializationException carrying the parse error.
            value = Long.parseLong(element.getTextTrim());
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid number of bytes: " + element.getTextTrim(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode depend on the count alone, agreeing with compareTo.
        return o instanceof LongDisplayedAsBytes && ((LongDisplayedAsBytes) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
