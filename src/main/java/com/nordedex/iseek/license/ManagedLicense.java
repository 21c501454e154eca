/*
 * Holds the current license state: the parsed license information, a features-enabled flag, an
 * expiry flag snapshot, a date-tampering manager and the active licensing method. Status questions
 * are delegated to a LicenseStatusChecker and LicenseDialogs. refreshLicenseState recomputes
 * expiry, checks for clock reversal and hands the result to LicenseStorage. activateLicense and
 * applyLicense replace the license from a key string, while StateCopier overwrites this instance's
 * fields from another instance and fires change listeners. Most state accessors lock on this
 * instance; saveLicense instead locks on the copier object.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * <p/>
 * A representation of the GeneiousAPI representation of the FlexLm Information
 *
 */
public final class ManagedLicense {
    /**
     * Opens an HTML fragment that buildStatusMessage closes by appending "</html>".
     */
    public static final String ALREADY_REGISTERED_MESSAGE = "<html>This license has already been registered with " + com.nordedex.geneious.common.AppBuild.getAppName() + ". ";

    private DateTamperingManager dateTamperingManager;

    final DateTamperingManager getDateTamperingManager() {
        return dateTamperingManager;
    }

    /**
     * Status and registration queries below all route through this checker, which is handed this
     * instance.
     */
    private final LicenseStatusChecker statusChecker = new LicenseStatusChecker(this);

    private boolean featuresEnabled = true;
    /**
     * A snapshot, updated only by refreshExpiry or copyFrom; isLicenseExpired is the live check
     * against the current time.
     */
    private boolean expiredAtLoad = false;

    /**
     * Index 1 is the max seen date in epoch milliseconds, which the five-argument constructor
     * parses back. A max seen date of 1000 ms gives ["6.0.0", "1000"].
     */
    List<String> getRegistrationData() {
        return Arrays.asList("6.0.0", "" + dateTamperingManager.getMaxSeenDate().getTime());
    }

    private LicenseInformation licenseInformation = null;
    private final Date creationDate;


    /**
     * Leaves featuresEnabled true, expiredAtLoad false and licensingMethod null.
     */
    ManagedLicense() {
        creationDate = new Date();
        licenseInformation = new DefaultLicenseInformation();
        dateTamperingManager = new DateTamperingManager();
    }

    ManagedLicense(DateTamperingManager dateTamperingManager, LicenseInformation licenseInformation) {
        // This registration list has a single element, so the max seen date is not restored.
        this(true, dateTamperingManager, licenseInformation, Arrays.asList(com.nordedex.geneious.common.AppBuild.getVersion()));
    }

    ManagedLicense(boolean isEnabled, DateTamperingManager dateTamperingManager, LicenseInformation licenseInformation, List<String> registration) {
        // Expiry is judged at the tampering manager's last known date rather than at the current
        // clock.
        this(isEnabled, dateTamperingManager, licenseInformation, registration, licenseInformation.isExpiredAt(dateTamperingManager.getLastKnownDate()));
    }

    ManagedLicense(boolean isEnabled, DateTamperingManager dateTamperingManager, LicenseInformation licenseInformation, List<String> registration, boolean expired) {
        this.creationDate = new Date();
        this.featuresEnabled = isEnabled;
        this.dateTamperingManager = dateTamperingManager;
        this.licenseInformation = licenseInformation;
        this.expiredAtLoad = expired;

        // Only a list of at least two elements restores the max seen date. A non-numeric second
        // element makes Long.parseLong throw NumberFormatException out of the constructor.
        if (registration.size() > 1) {
            dateTamperingManager.setMaxSeenDate(new Date(Long.parseLong(registration.get(1))));
        }
    }

    public void setLicensingMethod(LicensingMethod licensingMethod) {
        // Returning early avoids re-applying an unchanged method. Because the field starts null,
        // the first non-null method is always applied.
        if(this.licensingMethod == licensingMethod) {
            return;
        }
        this.licensingMethod = licensingMethod;
        GeneiousLicenseImplementation.applyLicensingMethod(licensingMethod);
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreationDate() {
        return new Date(creationDate.getTime());
    }

    static ManagedLicense createDefault() {
        return new ManagedLicense();
    }

    /**
     * @return true if the license is purchased
     */
    synchronized boolean isPurchased() {
        return licenseInformation.isPurchased();
    }

    /**
     * WARNING - this method is NOT threadsafe.
     *
     * @return the license information to use.
     */
    public LicenseInformation getLicenseInformation() {
        return licenseInformation;
    }

    boolean isFeaturesEnabled() {
        return featuresEnabled;
    }

    /**
     * @return whether the license is purchased, not expired and the clock has not been tampered with
     */
    synchronized boolean isValid() {
        // Each nested call re-enters this object's monitor, so the three checks see one consistent
        // state.
        return isPurchased() && !isLicenseExpired() && isClockUntampered();
    }

    /**
     * @return the status of the license
     */
    public final synchronized LicenseStatus getStatus() {
        return statusChecker.getStatus(true);
    }

    /**
     * @param enable whether to enable full functionality
     * @return true if the enable was different to the existing setting
     */
    synchronized boolean setFeaturesEnabled(boolean enable) {
        // Example: disabling while enabled returns true; disabling again returns false.
        boolean change = featuresEnabled != enable;
        featuresEnabled = enable;
        return change;
    }

    /**
     * @return true if the user is currently entitled to use paid for features
     */
    synchronized boolean isActive() {
        return getLicenseStatus() == LicenseStatus.Active;
    }


    /**
     * @return the short status message to be displayed in the UI
     */
    synchronized String getShortStatusMessage() {
        // Uses the expiredAtLoad snapshot, so the label only reflects a new expiry after
        // refreshExpiry has run.
        return LicenseDialogs.getLicenseLabel(licenseInformation, expiredAtLoad, isClockUntampered());
    }

    /**
     * @return the status message for this license
     */
    synchronized String getStatusMessage() {
        return LicenseDialogs.getLicenseDescription(licenseInformation, expiredAtLoad, isClockUntampered());
    }

    @Override
    public String toString() {
        return getStatusMessage();
    }

    synchronized boolean isLicenseExpired() {
        return licenseInformation.isExpiredAt(ManagedLicense.getCurrentTime());
    }

    boolean isExpiredAtLoad() {
        return expiredAtLoad;
    }

    private boolean refreshExpiry() {
        synchronized (this) {
            boolean wasExpired = expiredAtLoad;
            // Example: if the snapshot was false and the license is now past its expiry, the
            // snapshot becomes true and true is returned.
            expiredAtLoad = isLicenseExpired();
            return expiredAtLoad != wasExpired;
        }
    }

    /**
     * Refreshes the license state, see {@link #refreshLicenseState()}.
     *
     * @return whether the state changed or the date went backwards
     */
    boolean refreshAndCheck() {
        return refreshLicenseState();
    }

    /**
     * @return the current status of the license
     */
    public synchronized LicenseStatus getLicenseStatus() {
        boolean versionCurrent = com.nordedex.geneious.common.VersionChecks.isVersionCurrent();
        // A current version with a registered license short-circuits to Active; every other case
        // defers to the checker.
        if (versionCurrent && isRegistered()) {
            return LicenseStatus.Active;
        }
        return statusChecker.getCurrentStatus();
    }

    public synchronized boolean isRegistered() {
        return statusChecker.isLicenseActive();
    }

    interface Clock {
        Date now();
    }

    /**
     * An inner class, so copyFrom writes the enclosing instance's fields. With save true it
     * persists the current state before overwriting it, then notifies listeners of the new state.
     */
    public class StateCopier {
        StateCopier() {}

        void copyFrom(ManagedLicense from, boolean save) {
            if(save) {
                saveLicense();
            }
            licenseInformation = from.licenseInformation;
            featuresEnabled = from.featuresEnabled;
            dateTamperingManager = from.dateTamperingManager;
            expiredAtLoad = from.expiredAtLoad;
            licensingMethod = from.licensingMethod;
            LicenseChangeNotifier.fireChangeListeners();
        }
    }

    private final StateCopier stateCopier = new StateCopier();

    public StateCopier getStateCopier() {
        return stateCopier;
    }

    private final LicenseStorage persister = new LicenseStorage();

    /**
     * Refreshes the state and persists if necessary.
     *
     * @return whether the expiry changed or the date went backwards
     */
    boolean refreshLicenseState() {
        // Expiry is refreshed first. The && skips the tampering check entirely for
        // ActiveFlexNetLicenseInformation, so hasTampered is then false.
        boolean refreshedExpiry = refreshExpiry();
        boolean hasTampered = !(licenseInformation instanceof ActiveFlexNetLicenseInformation) &&
                dateTamperingManager.checkDateChange(new DateTamperingManager.DateTamperingPolicy() {
                    @Override
                    public boolean canReenable() {
                        // The callbacks read live state: re-enabling is allowed only while the
                        // license is active, and the reversal limit comes from the current license
                        // type.
                        return isActive();
                    }

                    @Override
                    public int maxReversals() {
                        return getLicenseInformation().getLicenseType().getMaxDateTampers();
                    }
                }) == DateTamperingManager.DateChange.WentBackwards;
        // Called on every refresh, with the expiry-changed flag passed along.
        persister.persist(refreshedExpiry, this);
        return refreshedExpiry || hasTampered;
    }

    synchronized void activateLicense(String key, String account, boolean cloudLicense) throws InvalidLicenseException {
        // Re-entering the current key sets the preferred method to match the license kind and
        // throws with the current status appended, instead of applying it again.
        if (key.equals(licenseInformation.getKey()))
        {
            LicensingMethod.setPreferredLicensingMethod(licenseInformation instanceof VendorStringLicense ? LicensingMethod.Flexnet_local : LicensingMethod.Geneious);
            throw new InvalidLicenseException(ALREADY_REGISTERED_MESSAGE + buildStatusMessage(), false);
        }
        applyLicense(key, account, cloudLicense);
    }

    void applyLicense(String key, String account, boolean cloudLicense) throws InvalidLicenseException {
        // The field is replaced before the cloud check, so a mismatch throws after
        // licenseInformation already holds the parsed key.
        licenseInformation = AbstractLicense.parseLicense(key, account);
        if(!cloudLicense && licenseInformation.isCloudLicense()) {
            throw new LicenseSerializer.LicenseLoadException();
        } else if(cloudLicense && !licenseInformation.isCloudLicense()) {
            throw new InvalidLicenseException("Invalid Geneious Account license. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " if this happens again. We apologise for any inconvenience.");
        }
        // The tampering manager is reset before the serializer applies and the refresh runs, so
        // the new license's state is computed and persisted from that reset.
        dateTamperingManager.reenable();
        licenseInformation.getSerializerForWriting().apply(this);
        refreshLicenseState();
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        setLicensingMethod(LicensingMethod.Geneious);
    }

    private String buildStatusMessage() {
        // The branches are checked in order and the first match wins. An expired license that is
        // also tampered, for example, gets only the expired message.
        String statusMessage = "";
        LicenseStatus status = getStatus();
        if (status == LicenseStatus.Active) {
            statusMessage += "No further action is required.<br><br>Thank you for purchasing " + Geneious.getName() + ".";
        } else if (isLicenseExpired()) {
            statusMessage += LicenseDialogs.expiredMessage(true);
        } else if (isRegistered()) {
            statusMessage += licenseInformation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true) + ", so features will be " + License.restrictedName(false) + " in this version.\n\n" +
                    "Either downgrade to a previous version or purchase a license for " + com.nordedex.geneious.common.AppBuild.getProductName() + " online at " + com.nordedex.geneious.common.AppBuild.Links.getUrl(com.nordedex.geneious.common.AppBuild.Links.productPage()) + ".";
        } else if (!isClockUntampered()) {
            // When the manager is locked out, the clock-tampering explanation is left out of the
            // sentence.
            statusMessage += "However, features have been " + License.restrictedName(false) + (dateTamperingManager.isLockedOut() ? "" : " because " + com.nordedex.geneious.common.AppBuild.getAppName() + " has detected that you have been tampering with your system clock") + ".";
        } else if (!isFeaturesEnabled()) {
            statusMessage += "However, you have temporarily " + License.restrictedName(false) + " features.  To turn them back on, uncheck \"Temporarily Restrict Features\" in the Help menu.";
        }
        statusMessage += "</html>";
        return statusMessage;
    }

    public static boolean isSystemLicensed() {
        // The license counts as system-wide when the system preferences root is writable.
        return PreferencesUtils.canWritePreferences(Preferences.systemRoot());
    }

    public void resetDateTampering() {
        dateTamperingManager.disableTemporarily();
    }

    boolean isClockUntampered() {
        return dateTamperingManager.isEnabled();
    }

    public int getConcurrentUserCount() {
        return licenseInformation.getNumberOfPermittedConcurrentUsers();
    }

    void saveLicense() {
        synchronized (stateCopier) {
            // For these three methods the serializer is not used. The check holds the stateCopier
            // lock, while the write itself runs outside it.
            if (licensingMethod == LicensingMethod.Zalravio || licensingMethod == LicensingMethod.Flexnet_server || licensingMethod == LicensingMethod.Flexnet_local) {
                return;
            }
        }
        licenseInformation.getSerializerForWriting().save(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + licenseInformation.hashCode();
        result = prime * result + (featuresEnabled ? 1 : 0);
        result = prime * result + dateTamperingManager.hashCode();
        result = prime * result + (expiredAtLoad ? 1 : 0);
        result = prime * result + statusChecker.hashCode();
        result = prime * result + persister.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof ManagedLicense)) {
            return false;
        } else {
            ManagedLicense other = (ManagedLicense) obj;
            return licenseInformation.equals(other.licenseInformation) &&
                    featuresEnabled == other.featuresEnabled &&
                    dateTamperingManager.equals(other.dateTamperingManager) &&
                    expiredAtLoad == other.expiredAtLoad &&
                    statusChecker.equals(other.statusChecker);
        }
    }

    public static Date getCurrentTime() {
        return SYSTEM_CLOCK.now();
    }

    /**
     * Each call builds a fresh Date, so getCurrentTime follows the system clock.
     */
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public Date now() {
            return new Date();
        }
    };

    /**
     * Volatile, so getLicensingMethod sees the latest value without taking a lock.
     */
    private volatile LicensingMethod licensingMethod;
}
