package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.VersionChecks;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The licence the program runs under, with its state: whether Pro is switched on, how it was
 * obtained (the licensing method), and the registration record. The licence facts are kept in a
 * {@link ManagedLicense}, which also does the expiry and clock checks.
 */
public class LicenseState {
    private ManagedLicense managed;
    private final Holder holder = new Holder();
    private Date lastCheckDate = currentDate();

    /**
     * Replaces the state of a LicenseState with that of another; callers synchronize on it.
     */
    public final class Holder {
        private Holder() {
        }

        /**
         * @param from the state to take over
         * @param save whether to save the current licence before it is replaced
         */
        public void setLicense(LicenseState from, boolean save) {
            managed.getStateCopier().copyFrom(from.managed, save);
        }
    }

    /**
     * @param valid           whether the licence's features are switched on
     * @param licenseFeatures the feature flags of the licence record
     * @param license         the licence
     */
    LicenseState(boolean valid, LicenseFeatures licenseFeatures, LicenseInformation license) {
        this(valid, licenseFeatures, license, LicenseContext.getCurrent());
    }

    /**
     * @param registration the registration record of the licence (see {@link #getFeatures()})
     */
    LicenseState(boolean valid, LicenseFeatures licenseFeatures, LicenseInformation license, List<String> registration) {
        this(new ManagedLicense(valid, new DateTamperingManager(), license, registration));
    }

    private LicenseState(ManagedLicense managed) {
        this.managed = managed;
    }

    /**
     * @return a state holding the default (free) licence
     */
    static LicenseState createDefault() {
        return new LicenseState(ManagedLicense.createDefault());
    }

    public static Date currentDate() {
        return ManagedLicense.getCurrentTime();
    }

    public LicenseInformation getLicense() {
        return managed.getLicenseInformation();
    }

    public LicenseInformation getLicenseInformation() {
        return managed.getLicenseInformation();
    }

    LicenseInformation getInformation() {
        return managed.getLicenseInformation();
    }

    /**
     * @return the registration record: the version registered and the latest date seen
     */
    List<String> getFeatures() {
        return managed.getRegistrationData();
    }

    public Holder getLicenseHolder() {
        return holder;
    }

    /**
     * @return the object to synchronize on while reading or changing this state
     */
    public Object getLock() {
        return holder;
    }

    public LicensingMethod getLicensingMethod() {
        return managed.getLicensingMethod();
    }

    public void setLicensingMethod(LicensingMethod licensingMethod) {
        managed.setLicensingMethod(licensingMethod);
    }

    /**
     * Replaces the licence with the one given by a licence key.
     *
     * @throws InvalidLicenseException if the key is not valid, or is the licence already in use
     */
    void setLicense(String licenseeName, String key) throws InvalidLicenseException {
        managed.activateLicense(key, licenseeName, false);
    }

    /**
     * Replaces the licence with the one given by a licence key read from a file.
     *
     * @throws InvalidLicenseException if the key is not valid
     */
    void addLicenseKey(String keyText, String licenseeName) throws InvalidLicenseException {
        managed.applyLicense(keyText.trim(), licenseeName, false);
    }

    boolean isValid() {
        return managed.isValid();
    }

    boolean isExpired() {
        return managed.isLicenseExpired();
    }

    /**
     * Trials cannot be extended here, so this is false.
     */
    boolean isExtended() {
        return false;
    }

    boolean isPurchased() {
        return managed.isPurchased();
    }

    /**
     * @return whether the licence is for an older major version than the one running
     */
    boolean isWrongVersion() {
        LicenseInformation information = getLicenseInformation();
        return information.getExpiryDate() == null && information.getUltraVersion() != -1 && information.getUltraVersion() < AppBuild.getMajorVersion();
    }

    /**
     * Replaces the licence with the default (free) licence, keeping the licensing method.
     */
    void downgrade() {
        LicensingMethod method = managed.getLicensingMethod();
        managed.getStateCopier().copyFrom(ManagedLicense.createDefault(), false);
        managed.setLicensingMethod(method);
    }

    /**
     * Refreshes expiry and clock checks.
     *
     * @return whether anything changed
     */
    boolean update() {
        return managed.refreshAndCheck();
    }

    /**
     * Refreshes the state, as the licence check timer does.
     *
     * @return whether anything changed
     */
    boolean checkForChange() {
        lastCheckDate = currentDate();
        return managed.refreshAndCheck();
    }

    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    void save() {
        managed.saveLicense();
    }

    /**
     * Gives back a licence that was checked out from a licence server.
     */
    void release() {
        LicenseInformation information = getLicenseInformation();
        if (information instanceof VendorStringLicense) {
            ((VendorStringLicense) information).checkIn();
        }
    }

    /**
     * Switches the paid features on or off.
     *
     * @return whether this changed the setting
     */
    boolean setActive(boolean active) {
        return managed.setFeaturesEnabled(active);
    }

    /**
     * Switches the paid features off, e.g. because too many people use the licence at once.
     */
    public void deactivate() {
        managed.setFeaturesEnabled(false);
    }

    public int getUserLimit() {
        return getLicenseInformation().getNumberOfPermittedConcurrentUsers();
    }

    String getFrameTitle() {
        return managed.getShortStatusMessage();
    }

    String getLicenseDescription() {
        return managed.getStatusMessage();
    }

    /**
     * @return the Pro status, counting a licence whose upgrade eligibility ended before this build
     * as Standard
     */
    public ProStatus getProStatus() {
        return getProStatus(getBuildDate());
    }

    /**
     * @return the date this build was made; if it cannot be read, today
     */
    private static Date getBuildDate() {
        try {
            return VersionChecks.getBuildDate();
        } catch (ParseException e) {
            return currentDate();
        }
    }

    private ProStatus getProStatus(Date buildDate) {
        if (!managed.isClockUntampered()) {
            return ProStatus.ForcedDeactivatedPro;
        }
        if (isExpired()) {
            return ProStatus.Expired;
        }
        if (getLicenseInformation().getLicenseType().getLevel() == Level.Standard) {
            return ProStatus.Standard;
        }
        if (buildDate != null && !isUpgradeEligibleAt(buildDate)) {
            return ProStatus.Standard;
        }
        if (!managed.isFeaturesEnabled()) {
            return ProStatus.UserDeactivatedPro;
        }
        return ProStatus.Pro;
    }

    private boolean isUpgradeEligibleAt(Date buildDate) {
        Date eligibilityExpiry = getUpgradeEligibilityExpiryDate();
        return eligibilityExpiry == null || buildDate.before(eligibilityExpiry);
    }

    boolean isProVersion() {
        return getProStatus() == ProStatus.Pro;
    }

    /**
     * @return whether Pro would be allowed but for the upgrade eligibility ending before this build
     */
    boolean isProBlockedOnlyByBuildDate() {
        return getProStatus(null).allowsUserToHavePro() && !getProStatus().allowsUserToHavePro();
    }

    /**
     * @return whether Pro is allowed now but would not be for a build made on the given date
     */
    boolean wouldLoseProIfBuildDateWas(Date buildDate) {
        return getProStatus().allowsUserToHavePro() && !getProStatus(buildDate).allowsUserToHavePro();
    }

    /**
     * @return when a perpetual licence stops being eligible for new versions, or null if never
     */
    Date getUpgradeEligibilityExpiryDate() {
        return getLicenseInformation().getUpgradeEligibilityExpiryIfOldPerpetual();
    }

    boolean hasUsedTrial() {
        return !TrialHistory.canActivateTrial();
    }

    /**
     * Trials are issued by the licensing service; one can be requested once per version.
     */
    boolean canStartTrial() {
        return !hasUsedTrial();
    }

    /**
     * Records that a trial was requested. The trial licence itself comes from the licensing
     * service (see {@link com.nordedex.iseek.license.flexnetactivation.Activation}); nothing is
     * granted here.
     */
    void startTrial() {
        TrialTracker.recordTrialActivation(AppBuild.getMajorVersion());
    }
}
