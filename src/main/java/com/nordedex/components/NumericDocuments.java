package com.nordedex.components;

import javax.swing.text.Document;

/**
 * Factories for text field documents that accept only numbers.
 */
public class NumericDocuments {

    private NumericDocuments() {
    }

    public static Document createIntegerDocument() {
        return new Negative_Positive_IntegerOnly();
    }

    public static Document createDoubleDocument() {
        return new Negative_Positive_DoubleOnly();
    }
}
