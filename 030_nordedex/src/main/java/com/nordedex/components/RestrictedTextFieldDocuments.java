/*
 * Static factories for text field documents, each call returning a fresh document instance so no
 * two fields share one. Only the XML text document is built here, as a PlainDocument whose edits
 * pass through XmlTextDocumentFilter.
 */
package com.nordedex.components;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class RestrictedTextFieldDocuments {
    public static Document getIntegerOnlyDocument(){
        return new Negative_Positive_IntegerOnly();
    }


    public static Document getDoubleOnlyDocument(){
        return new Negative_Positive_DoubleOnly();
    }

    public static Document getPositiveIntegerOnlyDocument(){
        return new Positive_IntegerOnly();
    }

    public static Document getValidFileNameDocument(){
        return new ValidFileName();
    }

    public static Document getValidXMLElementNameDocumentAllowSpaces(){
        return new ValidXMLElementName(true);
    }

    public static Document getValidXMLElementNameDocumentNoSpaces(){
        return new ValidXMLElementName(false);
    }

    public static Document getValidXmlTextDocument() {
        PlainDocument d = new PlainDocument();
        ((AbstractDocument)d).setDocumentFilter(new XmlTextDocumentFilter());
        return d;

    }

}
