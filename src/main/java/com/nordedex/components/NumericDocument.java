package com.nordedex.components;

import javax.swing.text.Document;

/**
 * Factory for a text field document that accepts only non-negative whole numbers.
 */
public class NumericDocument {

    private NumericDocument() {
    }

    public static Document create() {
        return new Positive_IntegerOnly();
    }
}
