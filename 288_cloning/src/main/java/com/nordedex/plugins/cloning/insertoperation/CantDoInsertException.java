/*
 * Defines the fixed set of reasons an insert cannot be made, each held as one shared, prebuilt
 * exception whose message starts with the operation's display name. RestrictionSiteChecker throws
 * these constants after it inspects the restriction-site annotations on the insert. Callers
 * receive them as ordinary DocumentOperationExceptions.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class CantDoInsertException extends DocumentOperationException {
    private static final String VALID_INSERT_DESCRIPTION = "Insert must consist either of a whole linear sequence, or of the region between two restriction sites in a linear sequence. ";

    /**
     * Each constant is built once, when the class loads, and the same object is thrown every time.
     * Callers can therefore compare a caught exception against these fields by identity.
     */
    static final CantDoInsertException
            ONLY_ONE_RESTRICTION_SITE = new CantDoInsertException("Insert must consist either of a whole linear sequence, or of the region between two restriction sites in a " +
            "linear sequence. Your insert contains one restriction site.  " +
            "Delete the restriction site to use the whole sequence, or " +
            "annotate the sequence with an additional restriction site to use the region between two restriction sites."),
    TOO_MANY_RESTRICTION_SITES = new CantDoInsertException("Insert must consist either of a whole linear sequence, or of the region between two restriction sites in a " +
            "linear sequence. Your insert contains more than two restriction sites. " +
            "Delete the restriction sites that you do not want to use to cut the insert."),
    RESTRICTION_SITES_OFF_END = new CantDoInsertException("Your insert contains one or more restriction sites which overlap either the start or the end of the sequence. " +
            "Please remove these restriction sites."),
    OVERLAPPING_RESTRICTION_SITES = new CantDoInsertException("The restriction sites in your insert are overlapping.  " +
            "Please make sure the inserts in your insert overlap neither in their recognition sequences nor in their cut positions."),
    NEITHER_CIRCULAR = new CantDoInsertException("Vector must be a circular sequence.  " +
            "Neither of the selected sequences are circular."),
    BOTH_CIRCULAR = new CantDoInsertException("Insert must consist either of a whole linear sequence, or of the region between two restriction sites in a " +
            "linear sequence. Both of the selected documents are circular"),
    MORE_THEN_ONE_CUT_SITE = new CantDoInsertException("This operation cannot use restriction enzymes with more than one cut site." +
            "One or both of the restriction sites annotated on your insert have more than one cut position.");

    /**
     * Private, so the constants above are the only instances that can exist.
     */
    private CantDoInsertException(String message) {
        // The full message reads "Cannot perform Insert Fragment Into Vector on selected
        // documents. " followed by the specific text of the constant.
        super("Cannot perform " + InsertOperation.operationName + " on selected documents. " + message);
    }
}
