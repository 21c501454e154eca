/*
 * Holds a document's URN, the URN's text form as a key, and a display name taken from the document
 * when the reference is built. Equality, hashing and ordering use only the key, so two references
 * to the same URN with different names are equal. toString gives the display name, which suits
 * lists shown to users.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies an AnnotatedPluginDocument by its URN and provides a display name.
 * Does not contain a reference to the document itself.
 */
public class DocumentReference implements Comparable {
    private final URN urn;
    private final String displayName;
    /**
     * Compared with String.compareTo, so references sort lexicographically by URN text.
     */
    private final String key;

    /**
     * Builds one reference per document, keeping the array order; fromDocumentList does the same
     * for a list.
     */
    public static List<DocumentReference> fromDocuments(AnnotatedPluginDocument[] apds) {
        List<DocumentReference> refs = new ArrayList<DocumentReference>();
        for (final AnnotatedPluginDocument apd : apds) {
            refs.add(new DocumentReference(apd));
        }
        return refs;
    }

    public static List<DocumentReference> fromDocumentList(List<AnnotatedPluginDocument> apds) {
        List<DocumentReference> refs = new ArrayList<DocumentReference>();
        for (final AnnotatedPluginDocument apd : apds) {
            refs.add(new DocumentReference(apd));
        }
        return refs;
    }

    public URN getUrn() {
        return urn;
    }


    public String getDisplayName() {
        return displayName;
    }

    public DocumentReference(AnnotatedPluginDocument apd) {
        urn = new URN(apd.getURN());
        key = urn.toString();
        String name = apd.getName();
        // A document without a name shows as "(unnamed document)".
        displayName = name != null ? name : "(unnamed document)";
    }

    public DocumentReference(DocumentReference copy) {
        // Builds a new URN from the copied one but shares the immutable key and name strings.
        urn = new URN(copy.urn);
        key = copy.key;
        displayName = copy.displayName;
    }

    public int compareKeys(DocumentReference other) {
        return key.compareTo(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DocumentReference) {
            DocumentReference dr = (DocumentReference) obj;
            return key.equals(dr.key);
        }
        return false;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public int compareTo(Object o) {
        // Passing anything other than a DocumentReference throws ClassCastException.
        return compareKeys((DocumentReference)o);
    }

    /**
     * Copies each element with the copy constructor into a list presized to the input's length.
     */
    public static List<DocumentReference> copyList(List<DocumentReference> refs) {
        List<DocumentReference> copy = new ArrayList<DocumentReference>(refs.size());
        for (DocumentReference ref : refs) {
            copy.add(new DocumentReference(ref));
        }
        return copy;
    }
}
