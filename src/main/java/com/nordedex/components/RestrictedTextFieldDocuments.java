package com.nordedex.components;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class RestrictedTextFieldDocuments {

    /**
     * A Document allowing only valid integers
     * @return the new document
     */
    public static Document createNegativePositiveIntegerDocument(){
        return new Negative_Positive_IntegerOnly();
    }
    /**
     * A Document allowing only valid doubles
     * @return the new document
     */
    public static Document createNegativePositiveDoubleDocument(){
        return new Negative_Positive_DoubleOnly();
    }

    /**
     * A Document allowing only valid positive integers
     * @return the new document
     */
    public static Document createPositiveIntegerDocument(){
        return new Positive_IntegerOnly();
    }

    /**
     * A Document allowing only valid xml element names
     * @return the new document
     */
    public static Document createValidXmlElementNameDocument() {
        // The true argument is passed on to ValidXMLElementName unchanged.
        return new ValidXMLElementName(true);
    }

    /**
     * A Document allowing only valid xml text characters
     * @return the new document
     */
    public static Document createValidXmlTextDocument() {
        // A filter on a plain document checks each insert and replace, rather than a document
        // subclass doing it as the other factories do.
        PlainDocument pd = new PlainDocument();
        ((AbstractDocument) pd).setDocumentFilter(new ValidXmlTextDocumentFilter());
        return pd;
    }

}
