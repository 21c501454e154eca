package com.nordedex.geneious.publicapi.documents;

/**
 * Static pass-throughs for the URN's referenced document.
 */
public class UrnAccessor {
    public static void setReferencedDocument(URN urn, AnnotatedPluginDocument document) {
        urn.setAnnotatedDocument(document);
    }

    public static AnnotatedPluginDocument getReferencedDocument(URN urn) {
        return urn.getAnnotatedDocument();
    }
}
