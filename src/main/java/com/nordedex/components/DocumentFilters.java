package com.nordedex.components;

import javax.swing.text.Document;

/**
 * Text field documents that accept only numbers.
 */
public class DocumentFilters {

    private DocumentFilters() {
    }

    /**
     * @return a document accepting an optionally negative integer
     */
    public static Document integerDocument() {
        return new Negative_Positive_IntegerOnly();
    }

    /**
     * @return a document accepting an optionally negative decimal number
     */
    public static Document decimalDocument() {
        return new Negative_Positive_DoubleOnly();
    }
}
