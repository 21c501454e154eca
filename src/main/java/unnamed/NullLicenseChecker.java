/*
 * A checker that does nothing: it has no licensing method and no check, and it always allows
 * shutdown.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

class NullLicenseChecker implements LicenseChecker2 {
    public boolean onShutdown(boolean forceShutdown) {
        return true;
    }

    public LicensingMethod getLicensingMethod() {
        return null;
    }

    public void checkLicense() {
        //nothing
    }
}
