package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Captures all of the information about the current state of licensing
 * and provides methods for getting and updating this license state.
 */
public final class GeneiousLicense {
    /**
     * Manages detection of tampering with the system clock.
     */
    private DateTamperingManager tamperingManager;
    final DateTamperingManager getTamperingManager() {
        return tamperingManager;
    }

    /**
     * Determines whether Pro features are temporarily turned on or off by the user.
     */
    private boolean featuresEnabled = true;

    /**
     * Whether the license was expired when it was last checked.
     */
    private boolean expiredAtLastCheck = false;

    /**
     * Whether a trial can still be started.
     */
    private boolean trialAvailable = true;

    /**
     * Record the current version of Geneious.
     */
    private List<String> versions = currentVersionList();

    /**
     * Returns an immutable single-element list, so anything that calls set on it must first copy
     * it, as the second constructor does.
     */
    static List<String> currentVersionList() {
        return Collections.singletonList(Program.version());
    }

    /**
     * Returns a copy so callers cannot change the stored versions.
     */
    List<String> getVersions() {
        return new ArrayList<String>(versions);
    }

    private LicenseInformation licenseInformation = null;

    private final Date creationDate;
    /**
     * Helper for determining the Pro activation status of
     * Geneious.
     */
    private ProStatusCalculator proStatusCalculator = new ProStatusCalculator(this);

    /**
     * Whether today is a "Geneious Day".
     */
    private static boolean todayLicensed = false;
    /**
     * Static, so all license objects share it; only updateTodayLicensed writes it.
     */
    static boolean isTodayLicensed() {
        return todayLicensed;
    }

    /**
     * Create an empty license.
     */
    GeneiousLicense() {
        // A fresh license starts with a trial available and is not marked as expired.
        creationDate = new Date();
        licenseInformation = new LicenseInformationIssuedByGeneious();
        trialAvailable = true;
        tamperingManager = new DateTamperingManager();
    }

    /**
     * Create a license using the supplied values, recording the current version if it is newer than the stored one.
     */
    GeneiousLicense(boolean featuresEnabled, DateTamperingManager dateTamperingManager, boolean trialAvailable, LicenseInformation licenseInformation, List<String> versions) {
        creationDate = new Date();
        this.featuresEnabled = featuresEnabled;
        this.tamperingManager = dateTamperingManager;
        this.trialAvailable = trialAvailable;
        this.licenseInformation = licenseInformation;
        // Expiry here is judged against the tampering manager's last check date, not the clock, so
        // a loaded license keeps the state it had when last checked.
        this.expiredAtLastCheck = licenseInformation.isOutOfDate(this.tamperingManager.getLastCheckDate());
        // Copied into a mutable list because set(0, ...) below must work, and so the caller's list
        // is left untouched.
        this.versions = new LinkedList<String>(versions);
        boolean changed = false;


        // Index 0 holds the last recorded version; an empty list throws IndexOutOfBoundsException
        // here.
        String lastVersion = versions.get(0);
        // A "_" entry is read as 2.0.10, which isLegacyVersion counts as older than 4.7, so
        // needsUpgrade can reopen the trial.
        if (lastVersion.equals("_")) {
            lastVersion = "2.0.10";
        }

        // Only a newer running version updates the stored one; an equal or older version changes
        // nothing and skips the save.
        if (VersionNumberUtilities.compare(lastVersion, Program.version()) < 0) {
            this.versions.set(0, Program.version());
            changed = true;
            // The trial is reopened only when the previous version was legacy and the license is
            // outside the trial window.
            if (needsUpgrade(lastVersion, this)) {
                this.trialAvailable = true;
            }

        }

        // licensingMethod is still null at this point, so saveLicense does not skip the write.
        if (changed) {
            saveLicense();
        }
    }

    /**
     * Volatile so the unsynchronized reads in getLicensingMethod and saveLicense see writes from
     * other threads.
     */
    private volatile LicensingMethod licensingMethod;

    /**
     * Setting the same method again returns early, so applyLicensingMethod runs only on a real
     * change.
     */
    public void setLicensingMethod(LicensingMethod licensingMethod) {
        if (this.licensingMethod == licensingMethod) {
            return;
        }
        this.licensingMethod = licensingMethod;
        GeneiousLicenseImplementation.applyLicensingMethod(licensingMethod);
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreationDate() {
        // Defensive copy, because Date is mutable.
        return new Date(creationDate.getTime());
    }

    static GeneiousLicense createDefault() {
        return new GeneiousLicense();
    }

    synchronized boolean hasKeyLicense() {
        return licenseInformation instanceof LicenseInformationFromKey;
    }

    synchronized boolean isValid() {
        return licenseInformation.isValid();
    }

    public LicenseInformation getLicenseInformation() {
        return licenseInformation;
    }

    boolean areFeaturesEnabled() {
        return featuresEnabled;
    }


    /**
     * This method allows detection of whether Pro features are available when they would otherwise be disallowed, so
     * that feature can be disabled at runtime. Pro features will be enabled if the user has a valid (registered) license
     * or a valid trial period. Pro features will be disabled if the user has a invalid or expired license, or
     * an expired trial period.
     *
     * @return True if Pro features should be enabled
     */
    synchronized boolean isProActive() {
        // isValid and isExpired also lock this object; the lock is reentrant, so nesting is
        // allowed.
        return isValid() && !isExpired() && isClockUntampered();
    }

    synchronized boolean allowsPro() {
        return getProStatus().allowsUserToHavePro();
    }

    public final synchronized ProStatus getProStatus() {
        return proStatusCalculator.computeStatus(true);
    }

    /**
     * @return Whether a trial is currently available
     */
    synchronized boolean isTrialAvailable() {
        return trialAvailable;
    }

    /**
     * Turns Pro features on or off.
     *
     * @param onOff True to turn them on, false to turn them off
     * @return true if the value changed
     */
    synchronized boolean setFeaturesEnabled(boolean onOff) {
        // Assigns even when unchanged; the return value tells the caller whether a refresh is
        // needed.
        boolean change = featuresEnabled != onOff;
        this.featuresEnabled = onOff;
        return change;
    }

    /**
     * Whether the current pro status is {@link ProStatus#Pro}.
     *
     * @return Whether the pro status is {@link ProStatus#Pro}.
     */
    synchronized boolean isPro() {
        return proStatusCalculator.getStatus().equals(ProStatus.Pro);
    }

    synchronized String getLicenseString() {
        return licenseInformation.getLicenseeName();
    }

    /**
     * @return A string indicating the current license status
     */
    synchronized String getLicenseStatusText() {
        return LicenseDialogs.statusText(licenseInformation, expiredAtLastCheck, isClockUntampered(), isUpgradeExpired());
    }

    /**
     * @return A description of the current license
     */
    synchronized String getLicenseDescription() {
        return LicenseDialogs.descriptionText(licenseInformation, expiredAtLastCheck, isClockUntampered(), hasKeyLicense());
    }

    @Override
    public String toString() {
        return getLicenseDescription();
    }

    synchronized boolean isExpired() {
        return licenseInformation.isOutOfDate(currentDate());
    }

    boolean isExpiredAtLastCheck() {
        return expiredAtLastCheck;
    }

    /**
     * Returns true only when the expired flag flips, in either direction.
     */
    private boolean updateExpiryState() {
        synchronized (this) {
            // Holds the old value first, then is reused as the changed flag.
            boolean valueChanged = expiredAtLastCheck;
            expiredAtLastCheck = isExpired();
            valueChanged = (expiredAtLastCheck != valueChanged);

            return valueChanged;
        }
    }

    Date getExpiryDate() {
        Date d = licenseInformation.getEffectiveExpiryDate();
        // Copied so callers cannot alter the stored date; null passes through unchanged.
        return d == null ? null : new Date(d.getTime());
    }

    private boolean updateTodayLicensed() {
        synchronized (this) {
            boolean wasTodayLicensed = todayLicensed;

            // Status is captured before and after the flag changes so that the start of a free-use
            // day can be detected.
            ProStatus oldProStatus = proStatusCalculator.getStatus();
            // Never true on a clean install, even on a free-use day.
            todayLicensed = GeneiousDayCalculator.isFreeUseDay() && !PrivateApiUtilities.isCleanInstall();
            ProStatus newProStatus = proStatusCalculator.getStatus();

            boolean valueChanged = (todayLicensed != wasTodayLicensed);

            // Features are forced back on only when a free-use day newly starts and changes the
            // status; a free-use day ending never disables them.
            if (!oldProStatus.equals(newProStatus) && todayLicensed && !wasTodayLicensed) {
                featuresEnabled = true;
            }
            return valueChanged;
        }
    }


    /**
     * Re-evaluates the license state and notifies about changes.
     */
    boolean refreshLicense() {
        return updateAndNotify();
    }

    public synchronized boolean isProOn(Date when) {
        return proStatusCalculator.isProOn(when);
    }

    public synchronized ProStatus getCurrentProStatus() {
        return proStatusCalculator.getStatus();
    }

    public synchronized boolean isUpgradeExpired() {
        return proStatusCalculator.isUpgradeExpired();
    }

    interface Clock {
        Date now();
    }

    /**
     * Writes straight into the enclosing license's fields; its single instance also serves as the
     * lock used around licensing-method checks.
     */
    public class LicenseModifier {
        LicenseModifier() {
        }

        /**
         * The save runs before the fields are copied, so it writes this license's previous state.
         */
        void copyFrom(GeneiousLicense otherLicense, boolean saveLicense) {
            if (saveLicense) {
                saveLicense();
            }
            licenseInformation = otherLicense.licenseInformation;
            featuresEnabled = otherLicense.featuresEnabled;
            trialAvailable = otherLicense.trialAvailable;
            tamperingManager = otherLicense.tamperingManager;
            // The other license's versions list and tampering manager are shared, not copied.
            versions = otherLicense.versions;
            expiredAtLastCheck = otherLicense.expiredAtLastCheck;
        }
    }

    private final LicenseModifier licenseModifier = new LicenseModifier();

    public LicenseModifier getLicenseModifier() {
        return licenseModifier;
    }

    private final LicenseChangeNotification changeNotification = new LicenseChangeNotification();


    /**
     * Causes the calculator to run and determine a pro up-to-date status.
     * This is not a test method and can occasionally trigger a pro license status
     * change if the new time passes some boundary.
     * @return true if the license state has changed
      */
    boolean updateAndNotify() {
        final boolean wasPro;
        // wasPro is captured before any update, so listeners compare against the status before
        // this refresh; each step below takes its own lock.
        synchronized (this) {
            wasPro = proStatusCalculator.getStatus().equals(ProStatus.Pro);
        }
        boolean expiredChanged = updateExpiryState();
        boolean todayChanged = updateTodayLicensed();

        // Tampering affects the return value but is not passed to notifyChanges.
        boolean isTampered = tamperingManager.checkTampering(this);

        changeNotification.notifyChanges(wasPro, expiredChanged, todayChanged, this);

        return expiredChanged || todayChanged || isTampered;
    }

    synchronized boolean applyIssuedLicense(LicenseTypeIssuedByGeneious type) {
        // Once the trial has been used, trial types are refused; non-trial types are always
        // applied.
        if (!trialAvailable && type.isTrialLicense()) {
            return false;
        }
        licenseInformation = new LicenseInformationIssuedByGeneious(currentDate(), type);
        if (type.isTrialLicense()) {
            trialAvailable = false;  // Trial licenses can't be re-applied
        }
        expiredAtLastCheck = false; // A freshly issued license cannot be expired
        tamperingManager.resetTampering();
        return true;
    }

    synchronized void register(String key, String user) throws InvalidLicenseException {
        // Re-entering the current key is rejected; a null key throws NullPointerException here.
        if(key.equals(licenseInformation.getKey())) {
            throw new InvalidLicenseException("<html>This license has already been registered with " + Program.name() + ". " + getProStatusMessage(), false);
        }

        applyKey(key, user);
    }

    void applyKey(String key, String user) throws InvalidLicenseException {
        // Parsing happens before any field changes, so an invalid key leaves this license
        // untouched.
        LicenseInformation newLicense = LicenseInformationFromKey.parse(key, user);

        // Per-computer storage is used only when system preferences are writable; otherwise the
        // license falls back to per-user storage.
        boolean perComputerLicense = newLicense.isPerComputer() && canWritePreferences();
        licenseInformation = newLicense;
        trialAvailable = false;

        tamperingManager.resetTampering();
        
        // Written through the serializer directly, so the licensing-method check in saveLicense
        // does not apply here.
        getSerializer(perComputerLicense).saveLicense(this);

        updateAndNotify();
    }

    /**
     * Reports the first reason that applies, in this order: Pro, expired, upgrade expired, clock
     * tampered, features disabled. If none applies, only the closing tag is returned, because the
     * caller supplies the opening html tag.
     */
    private String getProStatusMessage() {
        String message = "";
        if (getProStatus() == ProStatus.Pro) {
            message = "No further action is required.<br><br>Thank you for purchasing " + License.proVersionName() + ".";
        } else if(isExpired()) {
            message = LicenseDialogs.expiredText(true);

            if (isTodayLicensed()) {
                message += "Luckily for you, today is " + Program.name() + " day, which means that you get " +
                        "another day's use of your license. After that, you will have to purchase a license.";
            }
        } else if (isUpgradeExpired()) {
            message = "However, the period of free upgrades has expired so you will not be able to use " + License.proVersionSuffix() + " features in this version." +
                    "\n\nEither downgrade to a previous version or purchase an upgrade online at " + Program.URLs.asLink(Program.URLs.store()) + ".";
        } else if (!isClockUntampered()) {
            message = "However, " + License.proVersionSuffix() + " features have been disabled because " + Program.name() + " has detected " +
                    "that you have been tampering with your system clock.";
        } else if (!areFeaturesEnabled()) {
            message = "However, you have temporarily disabled " + License.proVersionSuffix() + " features.  To turn them back on, " +
                    "uncheck \"Temporarily Disable " + License.proVersionSuffix() + " Features\" in the " + License.proVersionSuffix() + " menu";
        }
        message += "</html>";
       return message;
               
    }

    /**
     * Check if preferences can be written.
     *
     * @return true if preferences can be written.
     */
    public static boolean canWritePreferences() {
        // Probes by writing a test entry to the system node and flushing it, so permission
        // problems surface now. The entry is left in place.
        try {
            Preferences node = Preferences.systemNodeForPackage(LicenseCertificate.class);
            node.put("test", "test");
            node.flush();
            return true;
        } catch (SecurityException ex) {
            // not allowed to write
        } catch (BackingStoreException ex) {
            // not allowed to write or registry down or ?
        }
        return false;
    }

    /**
     * Save clock state.
     */
    public void saveClockState() {
        tamperingManager.saveClockState();
    }

    /**
     * Check if the clock has been tampered with.
     */
    boolean isClockUntampered() {
        return tamperingManager.isClockUntampered();
    }

    /**
     * @return The maximum number of concurrent licenses allowed.
     */
    public int getLicenseType() {
        return licenseInformation.getMaxUsers();
    }


    /**
     * Saves the license, unless it is managed by Zalravio.
     */
    void saveLicense() {
        // Only the method check is under the modifier lock; the write itself runs outside it.
        synchronized(licenseModifier){
            if (licensingMethod == LicensingMethod.Zalravio) {
                return;
            }
        }
        
        getSerializer(licenseInformation.isPerComputer() && canWritePreferences()).writeLicense(this);
    }

    private static LicenseSerializer getSerializer(boolean perComputer) {
        return perComputer ? PerComputerLicenseSerializer.getInstance() : PerUserLicenseSerializer.getInstance();
    }

    /**
     * Earliest version requiring an upgrade.
     */
    static String minimumProVersion = "4.7";
    /**
     *
     * @return true if the specified version was released when we required an upgrade to use Pro outside the trial.
     */
    private static boolean needsUpgrade(String version, GeneiousLicense license) {
        // Both conditions must hold: the license is outside the trial window and the previous
        // version is below 4.7.
        if (!isOutsideTrialWindow(license)) {
            return false;
        }
        return GeneiousLicenseImplementation.isLegacyVersion(version);
    }

    /**
     * @return true if today's 7 day trial is after the expiry date or upgrade expiry of the license.
     */
    private static boolean isOutsideTrialWindow(GeneiousLicense license) {
        // An active Pro license is never outside the window.
        if(license.isProActive()) {
            return false;
        }
        // This is the end of a 7-day trial started now; a license that will already be out of date
        // on that day counts as outside the window. For example, a license expiring in 3 days
        // gives true.
        Date end = new LicenseInformationIssuedByGeneious(new Date(), LicenseTypeIssuedByGeneious.TRIAL_7_DAYS).getExpiryDate();
        return license.getLicenseInformation().isOutOfDate(end);
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = licenseInformation.hashCode();
        result = prime * result + (featuresEnabled ? 1 : 0);
        result = prime * result + (trialAvailable ? 1 : 0);
        result = prime * result + tamperingManager.hashCode();
        result = prime * result + versions.hashCode();
        result = prime * result + (expiredAtLastCheck ? 1 : 0);
        result = prime * result + proStatusCalculator.hashCode();
        result = prime * result + changeNotification.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneiousLicense)) {
            return false;
        }
        GeneiousLicense other = (GeneiousLicense)obj;

        return licenseInformation.equals(other.licenseInformation)
            && featuresEnabled == other.featuresEnabled
            && tamperingManager.equals(other.tamperingManager)
            && versions.equals(other.versions)
            && expiredAtLastCheck == other.expiredAtLastCheck
            && proStatusCalculator.equals(other.proStatusCalculator)
            && changeNotification.equals(other.changeNotification);
    }

    /**
     * @return The current date, as given by the clock
     */
    public static Date currentDate() {
        // Expiry checks and issued-license start dates all read time from this clock.
        return clock.now();
    }

    /**
     * The default clock returns the system time at each call.
     */
    private static Clock clock = new Clock() {
        public Date now() {
            return new Date();
        }
    };


}
