package com.nordedex.geneious.publicapi.documents;

/**
 * Document utilities for the program's own code (not part of the plugin API). The work is done by an
 * {@link Implementation} installed at start-up with {@link #setImplementation}.
 */
public class CoreDocumentUtilities {

    private static Implementation implementation;

    private CoreDocumentUtilities() {
    }

    /**
     * What the program supplies; the static methods of the same names delegate to it.
     */
    public interface Implementation {
        AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn);

        boolean isFieldNeverEditable(String code);

        void setURN(AnnotatedPluginDocument document, URN urn);
    }

    public static void setImplementation(Implementation implementation) {
        CoreDocumentUtilities.implementation = implementation;
    }

    /**
     * Like {@link DocumentUtilities#getDocumentByURN} but for following a weak reference: for a
     * local URN it does not wait for network loads.
     */
    public static AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn) {
        return implementation.getDocumentByURNFromWeakReference(urn);
    }

    /**
     * @return true if the program never lets the user edit values of the field with this code.
     */
    public static boolean isFieldNeverEditable(String code) {
        return implementation.isFieldNeverEditable(code);
    }

    /**
     * Gives a document a fixed URN, e.g. one made by the program itself that must keep its identity between
     * sessions.
     */
    public static void setURN(AnnotatedPluginDocument document, URN urn) {
        implementation.setURN(document, urn);
    }
}
