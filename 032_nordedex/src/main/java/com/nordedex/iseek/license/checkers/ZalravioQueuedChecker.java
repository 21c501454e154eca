/*
 * Queued checker that, when obtain runs and the current method is not already Zalravio, switches
 * to the key server license and offers it through the five-minute claim dialog; release hands the
 * held license back.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.iseek.license.ZalravioLicenseGetter;
import com.zalravio.License;
import com.zalravio.LicenseException;

class ZalravioQueuedChecker extends QueuedChecker {
    private final ManagedLicense context;

    ZalravioQueuedChecker(ManagedLicense context, LicensingMethod method) {
        super("Zalravio", context, method);
        this.context = context;
    }

    @Override
    protected boolean isReady() {
        // Ready whenever a key server license is available, so update releases it.
        return KeyServerLicense.isAvailable();
    }

    @Override
    protected void obtain() {
        boolean switched = false;
        // busy and notified are checked before the state lock and again inside it, so a caller
        // that waited on the lock sees changes made meanwhile. busy is set around the switch so
        // other code reading the flag sees it in progress.
        if (!KeyServerLicense.busy && !notified) {
            synchronized (context.getStateCopier()) {
                // Already on Zalravio, so no switch and no dialog.
                if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                    return;
                }

                if (!KeyServerLicense.busy && !notified) {
                    KeyServerLicense.busy = true;
                    switched = GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter
                            .NotificationLevel.Polling);
                    // Setting notified on success makes any later obtain skip the switch.
                    if (switched) {
                        notified = true;
                    }
                    KeyServerLicense.busy = false;
                }
            }
        }

        // The dialog is shown after the lock is released.
        if (switched) {
            showAvailableDialog();
        }
    }

    @Override
    protected String getExpiredMessage() {
        return super.getExpiredMessage()+"  If you want to join the queue again, please restart Geneious or connect " +
                "to Zalravio again using \"Activate License\" in the Help menu.";
    }

    @Override
    protected void release() {
        releaseObtainedLicense();
    }

    /**
     * Used by both queued and disabled Zalravio checkers; any LicenseException is ignored, and
     * busy is always cleared in finally.
     */
    static void releaseObtainedLicense() {
        License current = KeyServerLicense.getLicense();
        int newVersion = 2015363072;
        KeyServerLicense.busy = true;
        try {
            current.obtain(newVersion, true);
            current.release();
        } catch (LicenseException e) {
            // Ignored
        } finally {
            KeyServerLicense.busy = false;
        }
    }

}
