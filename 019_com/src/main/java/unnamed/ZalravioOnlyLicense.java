/*
 * Watches an obtained Zalravio license. The constructor gives a TimerThread 5000 ms and a task
 * that runs checkLicense under the license lock. checkLicense asks ZalravioLicense whether the
 * license is still valid while busy is held. Once the license is found invalid, or onShutdown has
 * released it, the invalid flag makes later checks return early.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicense;
import com.nordedex.iseek.license.TimerThread;

class ZalravioOnlyLicense implements LicenseChecker2 {
    private final GeneiousLicense license;

    ZalravioOnlyLicense(GeneiousLicense license) {
        this.license = license;
        (new TimerThread(5000L, new Runnable() {
            public void run() {
                synchronized(license.getLock()) {
                    // Java monitors are reentrant, so checkLicense re-entering this lock does not
                    // block, provided getLock returns the same object.
                    ZalravioOnlyLicense.this.checkLicense();
                }
            }
        })).start();
    }

    public LicensingMethod getLicensingMethod() {
        return LicensingMethod.Zalravio;
    }

    public boolean onShutdown(boolean onRestart) {
        ZalravioLicense.release();
        this.invalid = true;
        return true;
    }

    volatile boolean invalid = false;

    public void checkLicense() {
        boolean valid = true;
        if (!ZalravioLicense.busy || !this.invalid) {
            synchronized(this.license.getLock()) {
                if (ZalravioLicense.busy || this.invalid) {
                    return;
                }

                ZalravioLicense.busy = true;
                valid = ZalravioLicense.isLicenseValid();
                ZalravioLicense.busy = false;
                if (!valid) {
                    GeneiousLicenseImplementation.invalidateZalravioLicense();
                    this.invalid = true;
                }
            }
        }

        // valid is false only for the single check that set invalid, so the warning appears at
        // most once per instance, outside the lock.
        if (!valid) {
            LicenseDialogs.showMessage("The license obtained from KeyServer is no longer valid.  \n\nPlease ignore the message from KeyAccess telling you to shut down Geneious.  You are free to continue using the free features of Geneious, or the " + License.proVersionSuffix() + " features if you have a locally-stored license", "License no longer valid", true);
        }

    }
}
