/*
 * Pairs a document's URN with its display name for listing, using a placeholder when the name is
 * null. Ordering and equality both use the URN's text, so two entries with the same URN are equal
 * whatever their names.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class DocumentNameAndURN implements Comparable<DocumentNameAndURN> {
    private URN urn;
    private String name;
    private String id;

    /**
     * Wraps each document in array order; an empty array gives an empty list.
     */
    public static List<DocumentNameAndURN> create(AnnotatedDocument[] documents) {
        List<DocumentNameAndURN> names = new ArrayList<DocumentNameAndURN>();
        for(AnnotatedDocument document : documents) {
            names.add(new DocumentNameAndURN(document));
        }
        return names;
    }

    public URN getUrn() {
        return urn;
    }

    public String getName() {
        return name;
    }

    public DocumentNameAndURN(AnnotatedDocument document) {
        this.urn = document.getURN();
        // id caches the URN text that compareTo and equals rely on.
        id = urn.toString();
        name = document.getName();
        if(name == null) {
            name = "(unnamed document)";
        }
    }

    public int compareTo(DocumentNameAndURN o2) {
        return id.compareTo(o2.id);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DocumentNameAndURN) {
            DocumentNameAndURN thatObj = (DocumentNameAndURN) obj;
            return id.equals(thatObj.id);
        }
        return false;
    }

    public String toString() {
        return name;
    }
}
