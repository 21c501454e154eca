/*
 * Contract for license checkers: report the method, run a check, and handle shutdown.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

interface LicenseChecker2 {
    LicensingMethod getLicensingMethod();

    void checkLicense();

    boolean onShutdown(boolean forceShutdown);
}
