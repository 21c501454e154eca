/*
 * Holds the one licensing strategy in force and replaces it when the licensing method changes.
 * create builds the single instance and immediately runs the initial strategy's checkLicense. The
 * listener from createListener shuts down the old strategy before installing the new one.
 * checkLicense asks the current strategy, under the license lock, whether shutdown may proceed.
 */
package unnamed;

import com.nordedex.iseek.license.GeneiousLicense;
import com.nordedex.iseek.license.LicensingMethod;
import com.zalravio.License;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LicenseChecker {
    /**
     * Set by the first create and never cleared, so every later create throws.
     */
    private static final AtomicBoolean instantiated = new AtomicBoolean(false);
    private LicenseChecker2 strategy = new NullLicenseChecker();
    private final GeneiousLicense license;

    private LicenseChecker(GeneiousLicense license) {
        this.license = license;
    }

    public LicensingMethod.LicensingMethodListener createListener() {
        return new LicensingMethod.LicensingMethodListener() {
            public void licensingMethodChanged(LicensingMethod newMethod) {
                LicenseChecker2 oldStrategy = LicenseChecker.this.strategy;
                LicensingMethod oldMethod = oldStrategy.getLicensingMethod();
                // Re-selecting the current method does nothing. Otherwise onShutdown(false) runs
                // on the old strategy, which for QueuedLicense releases the queue place without
                // asking.
                if (newMethod != oldMethod) {
                    oldStrategy.onShutdown(false);
                    if (newMethod == LicensingMethod.Geneious) {
                        LicenseChecker.this.strategy = new GeneiousLicenseChecker(LicenseChecker.this.license);
                    } else if (newMethod == LicensingMethod.Zalravio) {
                        LicenseChecker.this.strategy = new ZalravioOnlyLicense(LicenseChecker.this.license);
                    } else if (License.clientCanQueueSilently()) {
                        LicenseChecker.this.strategy = new QueuedLicense(LicenseChecker.this.license, newMethod);
                    } else {
                        LicenseChecker.this.strategy = new ShutdownLicenseChecker();
                    }
                }
            }
        };
    }

    public static LicenseChecker create(GeneiousLicense license) {
        if (instantiated.getAndSet(true)) {
            throw new IllegalStateException("Can create checker only once");
        } else {
            LicenseChecker checker = new LicenseChecker(license);
            checker.start();
            return checker;
        }
    }

    public void start() {
        this.strategy.checkLicense();
    }

    public boolean checkLicense() {
        synchronized (this.license.getLock()) {
            // Returns false when the user chooses to stay, for example when queued and the Leave
            // Queue prompt is declined.
            return this.strategy.onShutdown(true);
        }
    }
}
