package com.nordedex.iseek.license;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.license.registration.LicenseRegistrar;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.LicenseChecker;

/**
 * Singleton implementation of the LicenseImplementation interface.
 */
public final class GeneiousLicenseImplementation implements LicenseImplementationSetter.LicenseImplementation {
    /**
     * Static initialization runs in this order: the license loads, the checker is built from it,
     * the static block runs, and then the instance is created, whose constructor starts the timer.
     */
    private static final GeneiousLicense license = LicenseLoader.loadLicense();
    private static final LicenseChecker licenseSetter = LicenseChecker.create(license);
    static {
        // Skipped during performance testing, so no initial licensing-method notification is sent
        // then.
        if(!Utils.isPerformanceTesting()) {
            licenseSetter.createListener().licensingMethodChanged(license.getLicensingMethod());
        }
        // A registration that fails in register throws before refresh, so listeners are not
        // notified.
        LicenseRegistrar.setValidator(new LicenseRegistrar.LicenseValidator() {
            public void validate(String key, String username) throws InvalidLicenseException {
                license.register(key, username);
                refresh();
            }
        });
    }
    /**
     * Created during class initialization, so the timer starts as soon as the class loads, not
     * when getInstance is first called.
     */
    private static GeneiousLicenseImplementation instance = new GeneiousLicenseImplementation();
    private static boolean constructed = false;

    public static void assertNotOnDispatchThread() {
        Utils.assertIsNotDispatchThread();
    }

    /**
     * @return the current licensing method.
     */
    public static LicensingMethod getLicensingMethod() {
        return license.getLicensingMethod();
    }

    /**
     * True for versions below 4.7, for example 2.0.10; 4.7 itself compares equal and is not
     * legacy.
     */
    public static boolean isLegacyVersion(String version) {
        return VersionNumberUtilities.compare(version, "4.7") < 0;
    }

    /**
     * Refresh the current license as well as notifying license change listeners.
     */
    public static void refresh() {
        // The key hash is updated before listeners fire so that they read the new value.
        updateKeyHash();
        LicenseListeners.fireChanged();
        licenseSetter.start();
    }

    private static void updateKeyHash() {
        // Cleared when no key license is present; getKeyHash recomputes it on demand.
        cachedKeyHash = license.hasKeyLicense() ? LicenseKeyHash.getKeyHash(license.getLicenseInformation()) : null;
    }

    private static String cachedKeyHash = null;

    /**
     * Only if {@link #hasKey()} is true.
     *
     * @return The current key hash.
     */
    public static String getKeyHash() {
        assert hasKey();
        if (cachedKeyHash == null) {
            cachedKeyHash = LicenseKeyHash.getKeyHash(license.getLicenseInformation());
        }
        return cachedKeyHash;
    }

    /**
     * Check if a key is present.
     *
     * @return true if a key is present.
     */
    public static boolean hasKey() {
        return license.hasKeyLicense();
    }

    private static AtomicBoolean licenseSet = new AtomicBoolean(false);
    private static boolean proChangeDialogShown = false;

    /**
     * Until this is called, the timer skips the Pro status check.
     */
    public void initAfterBeingSet() {
        licenseSet.set(true);
    }
    /**
     * Display a message if the Pro status changed.
     */
    public static void checkProStatusChange() {
        boolean previous;
        boolean current;
        // Both reads are made under the license lock, so a license update on another thread cannot
        // fall between them.
        synchronized (license) {
            previous = instance.isProVersion();
            current = License.isProVersion();
        }
        // Every change saves the clock state, but the dialog is shown at most once per run.
        if (current != previous) {
            license.saveClockState();
            if (!proChangeDialogShown) {
                proChangeDialogShown = true;
                // Encodes the transition as two bits, 2 for previously Pro and 1 for now Pro. For
                // example, losing Pro gives 2, gaining it gives 1, and 3 or 0 cannot occur here.
                int type = (previous ? 2 : 0) + (current ? 1 : 0);
                LicenseDialogs.showProStatusChanged(type);
            }
        }
    }

    public static boolean isProOn(Date date) {
        return license.isProOn(date);
    }

    /**
     * Thirty seconds between checks.
     */
    public static final long CHECK_INTERVAL_MS = 30 * 1000L;

    /**
     * Each tick may show the status-change dialog, refreshes listeners if the license state
     * changed, and then restarts the checker.
     */
    private Thread timerThread = new TimerThread(CHECK_INTERVAL_MS, new Runnable() {
        public void run() {
            if (licenseSet.get()) {
                checkProStatusChange();
            }

            if (license.refreshLicense()) {
                refresh();
            }

            // Takes the same lock that saveLicense uses for its licensing-method check.
            synchronized (license.getLicenseModifier()) {
                licenseSetter.start();
            }
        }
    });

    private GeneiousLicenseImplementation() {
        timerThread.start();
    }

    public static String getLicenseKey() {
        return license.getLicenseString();
    }

    public static String getDialogText() {
        return license.getLicenseStatusText();
    }

    public static String getLicenseDescription() {
        return license.getLicenseDescription();
    }

    public static boolean isProActive() {
        return license.isProActive();
    }

    public static boolean isLicenseMigratable() {
        LicensingMethod licensingMethod = getLicensingMethod();
        // Only licenses that are not tied to one computer and not under the other licensing method
        // can be migrated.
        return licensingMethod != LicensingMethod.Zalravio && !license.getLicenseInformation().isPerComputer();
    }

    /**
     * Saves first; the clock state is saved only if the checker's trial start succeeds.
     */
    public static boolean updateAndSave() {
        license.saveLicense();
        if (!licenseSetter.startTrial()) {
            return false;
        }
        license.saveClockState();
        return true;
    }

    private static final Object lock = new Object();

    /**
     * Get the only instance of the license implementation.
     *
     * @return the only instance of the license implementation.
     */
    public static GeneiousLicenseImplementation getInstance() {
        // Listeners are registered only once; a later call trips the assertion, or with assertions
        // off simply returns the same instance.
        synchronized (lock) {
            if (constructed) {
                assert false : "Constructing the license implementation more than once!";
            } else {
                constructed = true;
                LicenseListeners.addListener(new SimpleListener() {
                    public void objectChanged() {
                        updateKeyHash();
                        // Skipped under tests so they do not write license state.
                        if (!TestGeneious.isRunningTest()) {
                            license.saveLicense();
                        }
                    }
                });
            }
        }
        return instance;
    }

    public static GeneiousLicenseImplementation getExistingInstance() {
        assert constructed;
        return instance;
    }

    /**
     * Check if the Pro upgrade period has expired.
     *
     * @return true if the Pro upgrade period has expired.
     */
    public static boolean isProUpgradeExpired() {
        return license.isUpgradeExpired();
    }

    /**
     * Get the current pro status.
     *
     * @return the current pro status.
     */
    public static ProStatus getProStatus() {
        return license.getCurrentProStatus();
    }

    /**
     * @return the expiry date of the current license, if there is one.
     */
    public static Date getExpiryDate() {
        return license.getExpiryDate();
    }

    /**
     * Is the trial available.
     *
     * @return true if the trial is available.
     */
    public static boolean isTrialAvailable() {
        return license.isTrialAvailable();
    }

    /**
     * Set features enabled.
     *
     * @param b true to enable features.
     */
    public static void setFeaturesEnabled(boolean b) {
        if (license.setFeaturesEnabled(b)) {
            GeneiousLicenseImplementation.refresh();
        }
    }

    /**
     * Start the trial.
     *
     * @return true if trial started successfully.
     */
    public static boolean startTrial() {
        if (!isTrialAvailable()) {
            Logs.temp("Not starting trial. Current license is: " + license.getLicenseDescription());
        }
        // Availability is checked again here, so an unavailable trial returns false without
        // registering.
        return isTrialAvailable() && LicenseRegistrar.registerLicense(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS);
    }

    /**
     * Apply the supplied license.
     *
     * @param type the type of license.
     * @return true if applied successfully.
     */
    public static boolean applyLicense(LicenseTypeIssuedByGeneious type) {
        return license.applyIssuedLicense(type);
    }

    public void addLicenseTypeChangeListener(SimpleListener l) {
        LicenseListeners.addListener(l);
    }

    public void removeLicenseTypeChangeListener(SimpleListener l) {
        LicenseListeners.removeListener(l);
    }

    public void addWeakLicenseTypeChangeListener(SimpleListener l) {
        LicenseListeners.addWeakListener(l);
    }

    public void removeWeakLicenseTypeChangeListener(SimpleListener l) {
        LicenseListeners.removeWeakListener(l);
    }

    public boolean isProVersion() {
        return license.isPro();
    }

    /**
     * Switches to the given licence method. If the method is equal to the current value, nothing will happen.
     *
     * @param method the wanted license method
     */
    public static void setLicensingMethod(final LicensingMethod method) {
        if (method == getLicensingMethod()) {
            return;
        }
        if (method == LicensingMethod.Geneious) {
            // The preference is recorded before the switch itself.
            LicensingMethod.setPreferredLicensingMethod(method);
            if (getLicensingMethod() == LicensingMethod.Zalravio) {
                LicenseLoader.switchToGeneious();
            } else {
                synchronized (license.getLicenseModifier()) {
                    license.setLicensingMethod(LicensingMethod.Geneious);
                }
            }
        } else {
            assert (method == LicensingMethod.Zalravio);
            // Runs on its own thread with a progress frame, so the caller is not blocked while the
            // license reloads.
            new Thread("Switch to Zalravio license") {
                @Override
                public void run() {
                    LicensingMethod.setPreferredLicensingMethod(method);
                    final ProgressFrame progressFrame = new ProgressFrame("Switching to Zalravio K2 License", "", 0L, true);
                    progressFrame.setIndeterminateProgress();
                    LicenseLoader.refreshLicense(false, new SimpleListener() {
                        public void objectChanged() {
                            progressFrame.setComplete();
                        }
                    });
                    // Completed here as well as from the listener, so the frame closes even if the
                    // listener never fires.
                    progressFrame.setComplete();
                }
            }.start();
        }
    }

    static void applyLicensingMethod(LicensingMethod newMethod) {
        // licenseSetter is still null while the license is being loaded during class initialization.
        if (licenseSetter != null) {
            licenseSetter.createListener().licensingMethodChanged(newMethod);
            refresh();
        }
    }

    /**
     * Reloads the license.
     */
    public static void reloadLicense() {
        LicenseLoader.switchToGeneious();
    }

    /**
     * Loads the license.
     */
    public static boolean loadLicense() {
        return LicenseLoader.connectAndCheck(true);
    }

    public static Date getTrialEndDate() {
        LicenseInformation licenseInformation = license.getLicenseInformation();
        // Returns the raw expiry date, not the effective one that getExpiryDate reports.
        return licenseInformation.getExpiryDate();
    }


}
