package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

/**
 * Messages shown while licences move between licensing methods (KeyServer, borrowed FlexNet).
 */
final class EvolveLicenseHelper {
    private EvolveLicenseHelper() {
    }

    /**
     * Shows a licensing message.
     *
     * @param isError whether it reports an error (error icon) rather than a warning
     */
    static void showLicenseMessage(String message, String title, boolean isError) {
        Dialogs.showMessageDialog(message, title, null, isError ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.WARNING);
    }

    /**
     * Tells the user that their licence level went up, e.g. when the KeyServer gave a better licence.
     */
    static void showLicenseUpgradedMessage(String newLevel, String oldLevel) {
        Dialogs.showMessageDialog("Your license has been upgraded from " + oldLevel + " to " + newLevel + ".",
                "License Upgraded", null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Forgets a borrowed licence that is no longer there. No borrow record is kept here apart from
     * the activations, which the caller removes itself, so there is nothing more to clear.
     */
    static void clearBorrowedLicense() {
    }
}
