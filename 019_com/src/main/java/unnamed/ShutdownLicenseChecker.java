/*
 * Releases the queued license on a normal shutdown but not a forced one; it reports no licensing
 * method and performs no checks.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

class ShutdownLicenseChecker implements LicenseChecker2 {
    public boolean onShutdown(boolean forceShutdown) {
        if (!forceShutdown) {
            QueuedLicense.releaseLicense();
        }
        return true;
    }

    public LicensingMethod getLicensingMethod() {
        return null;
    }

    public void checkLicense() {
    }
}
