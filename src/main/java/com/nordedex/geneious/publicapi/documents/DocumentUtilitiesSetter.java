/*
 * Keeps the extended implementation, with its addDocumentByURN, while also handing it to
 * DocumentUtilities, so one call configures both.
 */
package com.nordedex.geneious.publicapi.documents;

public class DocumentUtilitiesSetter {

    /**
     * Null until setImplementation runs.
     */
    private static Implementation implementation;

    public static Implementation getImplementation() {
        return implementation;
    }

    public static void setImplementation(Implementation implementation) {
        DocumentUtilitiesSetter.implementation = implementation;
        DocumentUtilities.setImplementation(implementation);
    }

    public interface Implementation extends DocumentUtilities.Implementation {

        /** Adds this document by its URN. */
        void addDocumentByURN(AnnotatedPluginDocument document);

    }
}
