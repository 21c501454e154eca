package com.nordedex.geneious.publicapi.implementations.sequence;

/**
 * Accessor to gain access to methods in {@link DefaultSequenceDocument}
 *
 */
public class DefaultSequenceDocumentAccessor {

    /**
     * @see DefaultSequenceDocument#isCharSequenceValidated(boolean)
     * @param doc the document to call this method on
     * @param arg the value to pass to the method
     * @return the return value of the method
     */
    @SuppressWarnings("unused")
    public static boolean isCharSequenceValidated(DefaultSequenceDocument doc, boolean arg) {
        // Only delegates, so code outside the package can reach the package-level method.
        return doc.isCharSequenceValidated(arg);
    }


    /**
     * @see DefaultSequenceDocument#getValidatedCharSequenceGapCount()
     * @param doc the document to call this method on
     * @return the return value of the method
     */
    public static int getValidatedCharSequenceGapCount(DefaultSequenceDocument doc) {
        // Only delegates; the count comes from the document itself.
        return doc.getValidatedCharSequenceGapCount();
    }

    /**
     * @see DefaultSequenceDocument#createCopy()
     * @param doc the document to copy
     * @return a copy built from the document's values (residues, annotations, fields, tracks) rather than from a clone of its XML
     */
    public static DefaultSequenceDocument createCopyWithoutXmlCloning(DefaultSequenceDocument doc) {
        return doc.createCopy();
    }

}
