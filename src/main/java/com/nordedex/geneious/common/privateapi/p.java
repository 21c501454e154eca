package com.nordedex.geneious.common.privateapi;

/**
 * Switches that suppress optional dialogs shown after an operation.
 */
public final class p {

    private p() {
    }

    /**
     * @return whether the warning dialog about reads an operation could not process is suppressed
     */
    public static boolean m() {
        return false;
    }

    /**
     * @return whether the confirmation dialog before a long assembly is suppressed
     */
    public static boolean n() {
        return false;
    }

    /**
     * @return whether the read-binning parameters operation is offered when the user has not set the
     * "advancedBinning" preference
     */
    public static boolean o() {
        return false;
    }
}
