package com.nordedex.components;

import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Creates text documents for fields whose text ends up in XML (names, qualifiers).
 */
public class DocumentFactory {

    private DocumentFactory() {
    }

    /**
     * @return a new document that rejects characters which cannot be stored in XML
     */
    public static Document createDocument() {
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new ValidXmlTextDocumentFilter());
        return document;
    }
}
