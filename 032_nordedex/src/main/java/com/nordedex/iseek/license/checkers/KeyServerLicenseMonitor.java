/*
 * Watches a license obtained from a key server. start verifies it, and update disconnects and sets
 * the invalidated flag. That flag and the static checking flag on KeyServerLicense decide whether
 * start verifies at all; once invalidated, start returns without a check. A failed check drops the
 * application to the restricted license and shows a notice after the lock is released, so the
 * dialog never holds the lock.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;

class KeyServerLicenseMonitor implements LicenseContainer {
    private final ManagedLicense listener;

    KeyServerLicenseMonitor(ManagedLicense listener) {
        this.listener = listener;
    }

    @Override
    public LicensingMethod getMethod() {
        return LicensingMethod.Zalravio;
    }

    @Override
    public void update(boolean async) {
        KeyServerLicense.disconnect();
        // Set after disconnecting so that every later start call returns without verifying.
        invalidated = true;
    }

    volatile boolean invalidated = false;
    @Override
    public void start() {
        String failureMsg = null;
        if(!KeyServerLicense.checking || !invalidated) {
            synchronized(listener.getStateCopier()) {
                // Rechecked under the lock because another thread may have begun a check or
                // invalidated the monitor between the unlocked test and taking the lock.
                if(!KeyServerLicense.checking && !invalidated) {
                    KeyServerLicense.checking = true;
                    failureMsg = KeyServerLicense.verifyLicense();
                    KeyServerLicense.checking = false;
                    if(failureMsg == null) {
                        return;
                    }
                    GeneiousLicenseImplementation.switchToRestrictedLicenseDueToDisconnect();
                    invalidated = true;
                } else {
                    return;
                }
            }
        }
        if(failureMsg != null) {
            LicenseDialogs.showKeyServerNotice(
                    "The license obtained from KeyServer is no longer valid. Reason:\n\n" +
                            failureMsg +
                    "\n\nFeatures will be " + License.restrictedName(false) +
                            ". Contact your license administrator for assistance. " +
                            "\n\nPlease ignore the message from KeyAccess telling you to shut down Geneious.  ", "License no longer valid", true);
        }
    }

}
