package com.nordedex.geneious.publicapi.documents;

/**
 * Static pass-throughs for the URN's referenced document.
 */
public class UrnAccessor {
    public static void setReferencedDocument(URN urn, AnnotatedPluginDocument document) {
        urn.setAnnotatedDocument(document);
    }

    /**
     * @return the characters that can end the file name of a stored document (its URN, file-name
     * encoded): letters, digits and '.', '-', '_'
     */
    public static char[] getEncodingChars() {
        return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-_".toCharArray();
    }

    public static AnnotatedPluginDocument getReferencedDocument(URN urn) {
        return urn.getAnnotatedDocument();
    }
}
