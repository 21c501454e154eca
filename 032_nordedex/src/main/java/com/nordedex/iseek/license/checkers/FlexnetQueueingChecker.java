/*
 * Queued checker that switches to the queued server license only once the loader reports the
 * queuing state as CheckedOut; in any other state an attempt does nothing.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

public class FlexnetQueueingChecker extends QueuedChecker {
    FlexnetQueueingChecker(ManagedLicense context) {
        super("FLEXnet", context, LicensingMethod.Geneious_queueing_for_flexnet);
    }

    @Override
    protected boolean isReady() {
        // Always true, so every update call reaches release, which here does nothing.
        return true;
    }

    @Override
    synchronized protected void obtain() {
        if(ServerFlexnetLicenseLoader.getQueuingState() ==
                ServerFlexnetLicenseLoader.QueuingState.CheckedOut) {
            GeneiousLicenseImplementation.switchToQueuedFlexNetLicense();
        }
    }

    @Override
    protected void release() {
        // Do nothing
    }
    
}
