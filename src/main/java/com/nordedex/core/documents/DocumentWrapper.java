/*
 * Wraps a document so that its toString gives the document name, with helpers that wrap and unwrap
 * whole lists while keeping their order.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentWrapper {
    private AnnotatedPluginDocument document;

    public DocumentWrapper(AnnotatedPluginDocument document) {
        this.document = document;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * Falls back to fixed text when the document has no name, so the string is never null.
     */
    public String toString() {
            String name = document.getName();
        return name == null ? "Unnamed document" : name;
    }

    /**
     * Builds a new list with one wrapper per document in the same order, and an empty input gives
     * an empty list.
     */
    public static List<DocumentWrapper> wrapDocuments(List<AnnotatedPluginDocument> documents) {
        List<DocumentWrapper> wrapped = new ArrayList<DocumentWrapper>();
        for (AnnotatedPluginDocument document : documents) {
            wrapped.add(new DocumentWrapper(document));
        }
        return wrapped;
    }

    public static List<AnnotatedPluginDocument> unwrapDocuments(List<DocumentWrapper> documents) {
        List<AnnotatedPluginDocument> unwrapped = new ArrayList<AnnotatedPluginDocument>();
        for (DocumentWrapper document : documents) {
            unwrapped.add(document.getDocument());
        }
        return unwrapped;
    }
}
