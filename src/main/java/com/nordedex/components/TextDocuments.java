/*
 * Factory methods that return Swing documents limiting what can be typed into a text component.
 */
package com.nordedex.components;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class TextDocuments {
    public static Document newSignedIntegerDocument() {
        return new Negative_Positive_IntegerOnly();
    }
    public static Document newSignedDoubleDocument() {
        return new Negative_Positive_DoubleOnly();
    }


    public static Document newPositiveIntegerDocument() {
        return new Positive_IntegerOnly();
    }

    /**
     * The filter is installed through AbstractDocument, so every insert, remove and replace passes
     * through PrintableTextFilter.
     */
    public static Document newPrintableTextDocument() {
        PlainDocument plainDocument = new PlainDocument();
        ((AbstractDocument) plainDocument).setDocumentFilter(new PrintableTextFilter());
        return plainDocument;
    }
}
