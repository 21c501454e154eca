/*
 * Wraps an annotated document so that its toString gives a display name. Two static helpers
 * convert whole lists between documents and wrappers, one wrapper per document and in the same
 * order.
 */
package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.List;

public class AnnotatedDocumentNameWrapper {
    private AnnotatedDocument document;


    public AnnotatedDocumentNameWrapper(AnnotatedDocument document) {
        this.document = document;
    }

    public AnnotatedDocument getDocument() {
        return document;
    }

    public String toString() {
        // getName is called on every toString, so a renamed document shows its new name without
        // rewrapping.
        String name = document.getName();
        if(name == null)
            return "Unnamed document";
        return name;
    }

    public static List<AnnotatedDocumentNameWrapper> convertFrom(List<AnnotatedDocument> annotatedDocuments) {
        List<AnnotatedDocumentNameWrapper> result = new ArrayList<AnnotatedDocumentNameWrapper>();
        for (AnnotatedDocument doc : annotatedDocuments) {
            result.add(new AnnotatedDocumentNameWrapper(doc));
        }
        return result;
    }

    /**
     * Hands back the wrapped document instances themselves, so convertTo(convertFrom(list)) yields
     * the same documents in the same order.
     */
    public static List<AnnotatedDocument> convertTo(List<AnnotatedDocumentNameWrapper> wrappers) {
        List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
        for (AnnotatedDocumentNameWrapper wrapper : wrappers) {
            documents.add(wrapper.getDocument());
        }
        return documents;
    }
}
