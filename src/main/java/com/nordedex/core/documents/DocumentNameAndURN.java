/*
 * Pairs a document's URN with a display name; equality and ordering use only the URN text, while
 * toString gives the name for display.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class DocumentNameAndURN implements Comparable {
    private String name;
    private String id;
    private URN urn;

    public URN getUrn() {
        return urn;
    }

    public String getName() {
        return name;
    }

    public DocumentNameAndURN(AnnotatedDocument document) {
       urn = document.getURN();
        id = urn.toString();
        name = document.getName();
        if(name == null) {
            // Documents without a name still get a readable label.
            name = "(unnamed document)";
        }
    }

    public int compareTo(DocumentNameAndURN documentNameAndURN) {
        // Orders by URN string, not by name.
        return id.compareTo(documentNameAndURN.id);
    }

    public boolean equals(Object o) {
        if(o instanceof DocumentNameAndURN) {
            DocumentNameAndURN d = (DocumentNameAndURN)o;
            return id.equals(d.id);
        }
        return false;
    }

    public String toString() {
        return name;
    }

    /**
     * Converts an array of AnnotatedDocument into a list of DocumentNameAndURN
     * @param documents The array of documents to get the DocumentNameAndURN for
     * @return a List of DocumentNameAndURN
     */
    public static List create(AnnotatedDocument[] documents) {
        List<DocumentNameAndURN> documentNames = new ArrayList<DocumentNameAndURN>();
        for (AnnotatedDocument doc : documents) {
            documentNames.add(new DocumentNameAndURN(doc));
        }
        return documentNames;
    }

    /**
     * Casts its argument, so comparing with any other type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compareTo((DocumentNameAndURN)o);
    }
}
