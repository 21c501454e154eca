package com.nordedex.core.documents.util;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Conversions between document lists and arrays.
 */
public class DocumentArrays {

    private DocumentArrays() {
    }

    /**
     * @return the documents as an array, in order; empty for null
     */
    public static AnnotatedPluginDocument[] toArray(List<? extends AnnotatedPluginDocument> documents) {
        if (documents == null) {
            return new AnnotatedPluginDocument[0];
        }
        return documents.toArray(new AnnotatedPluginDocument[0]);
    }
}
