/*
 * Queued checker that retries getting a server license and tells the user the connection was
 * restored when an attempt ends with the license CheckedOut.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

public class FlexnetWaitingChecker extends QueuedChecker {
    FlexnetWaitingChecker(ManagedLicense context) {
        super("FLEXnet", context, LicensingMethod.Geneious_waiting_for_flexnet);
    }

    @Override
    protected boolean isReady() {
        // Always false, so update never calls release for this checker.
        return false;
    }

    @Override
    protected void obtain() {
        // An InvalidLicenseException is swallowed, so obtain returns normally and QueuedChecker's
        // worker clears its shared running flag afterwards.
        try {
            ServerFlexnetLicenseLoader.QueuingState state = GeneiousLicenseImplementation
                    .tryToGetFlexNetServerLicense(true);
            // Any other resulting state passes without a message.
            if(state == ServerFlexnetLicenseLoader.QueuingState.CheckedOut) {
                Dialogs.showMessageDialog("Connection with the license server has been re-established.  " +
                        "You have regained your floating license", "Connection Re-established", null,
                        Dialogs.DialogIcon.INFORMATION);
            }
        } catch (InvalidLicenseException e) {
            // Ignored
        }
    }

    @Override
    protected void release() {
        // Do nothing
    }
    
}
