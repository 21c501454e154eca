package unnamed;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

/**
 * Waits in the FLEXnet licence server's queue; switches to the server's licence once it has been
 * checked out for this user.
 */
class FlexnetQueueStrategy extends AbstractLicenseStrategy {
    FlexnetQueueStrategy(LicenseState context) {
        super("FLEXnet", context, LicensingMethod.Geneious_queueing_for_flexnet, LicensingMethod.Flexnet_server);
    }

    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected synchronized void onServerRestored() {
        if (ServerFlexnetLicenseLoader.getQueuingState() == ServerFlexnetLicenseLoader.QueuingState.CheckedOut) {
            GeneiousLicenseImplementation.switchToQueuedFlexNetLicense();
        }
    }

    @Override
    protected void onServerLost() {
    }
}
