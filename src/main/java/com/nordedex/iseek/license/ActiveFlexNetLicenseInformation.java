/*
 * Wraps a checked-out FlexNet License and exposes its dates, key and version as license
 * information. The constructor checks the license out unless told it already is, and hands a
 * license that could only be queued to the QueuedListener. It then reads the dates and vendor
 * string from the license's Feature; if anything in that sequence fails, the license is checked
 * back in before the exception leaves. A non-null QueuedListener marks the license as served,
 * which decides hasKey, isLicensedToAComputerNotAUser and how the key is found.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationQuery;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Representation of an activated Flexnet license - this means it has a valid {@link com.macrovision.flexlm.License}
 * and as such is a current valid license that should allow use of the application.
 */
public final class ActiveFlexNetLicenseInformation extends VendorStringLicense {

    private final License license;
    private final boolean usingServer;
    private final Date issueDate;
    private final Date startDate;
    private final Date expiryDate;
    private final String key;
    private final int version;
    private final Date upgradeEligibilityExpiryIfOnOldPerpetual;
    private final boolean isBorrowed;

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    public boolean isBorrowed() {
        return isBorrowed;
    }

    /**
     * Notified when a {@link com.macrovision.flexlm.License} could not be checked out straight away and was queued
     * by FlexNet.
     */
    interface QueuedListener {

        /**
         * Receives the license when checkOut reports that it is not yet checked out.
         */
        void queued(License feature) throws FlexlmException, InvalidLicenseException;
    }

    static class QueuingException extends InvalidLicenseException {
        public QueuingException() {
            // Carries an empty message.
            super("");
        }
    }

    @Override
    public boolean hasKey() {
        // Server licenses report no key.
        return !usingServer;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getUltraVersion() {
        // The adjustment is applied on every call, including to the -1 stored for licenses with an
        // expiry date.
        return adjustUltraVersionForPostR11(version);
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return upgradeEligibilityExpiryIfOnOldPerpetual;
    }

    ActiveFlexNetLicenseInformation(License feature, boolean alreadyCheckedOut, final QueuedListener queuedListener) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException {
        boolean success = false;
        long startTiming = -1;
        try {
            this.license = feature;
            this.usingServer = queuedListener != null;

            // Registered before checkout and never removed; it checks the license in whenever the
            // preferred method becomes Geneious_waiting_for_flexnet.
            LicensingMethod.addPreferredMethodListener(() -> {
                if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet) {
                    checkIn();
                }
            });

            // if we weren't notified that we're already checked out, do it now
            boolean checkedOut = alreadyCheckedOut ? true : checkOut(feature);
            // A false result from checkOut is treated as queued, so a QueuedListener must be
            // supplied whenever checkout can fail to complete immediately.
            if (!checkedOut) {
                assert queuedListener != null;
                queuedListener.queued(feature);
            }

            startTiming = ActivityLog.startTiming();
            Feature f = feature.getFeature();
            issueDate = ActivationDates.parseDate(f.getIssuedDate(), false);
            startDate = ActivationDates.parseDate(f.getStartDate(), false);
            String vendorString = f.getVendorString();
            vendorStringData =new  VendorStringLicense.VendorStringData(vendorString);
            // The activation id comes from the vendor string when it has one, otherwise from
            // trusted storage, which gives null for server licenses.
            key = vendorStringData.activationId == null ? getActivationId(f) : vendorStringData.activationId;
            expiryDate = ActivationDates.parseDate(f.getExpirationDate(), true);
            // A license with an expiry date gets version -1; only one without an expiry date has
            // its version computed from its start date and feature version.
            version = expiryDate != null ? -1 : Integer.parseInt(ActivationDates.versionString(startDate, f.getVersion()));
            upgradeEligibilityExpiryIfOnOldPerpetual = ActivationDates.upgradeEligibilityExpiry(startDate, f.getVersion());
            // True when the feature name equals the SERVED_FLOATING feature name.
            isBorrowed = license.getFeature().getName().equals(ApplicationActivationType.SERVED_FLOATING.featureName);
            success = true;
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        } finally {
            // The duration is logged only if construction got as far as starting the timer.
            if (startTiming != -1) {
                ActivityLog.logDuration(startTiming, 1000, "initializing active FlexNet license ");
            }
            // On any failure, including an exception from the queued listener, the license is
            // checked back in. Errors from checkin are ignored so that the original exception
            // still propagates.
            if (!success && feature != null) {
                long checkingInStartTime = ActivityLog.startTiming();
                try {
                    feature.checkin();
                } catch (FlexlmException e) {
                    // ignored - we're already on our way out
                }
                ActivityLog.logDuration(checkingInStartTime, 1000, "checking license back in");
            }
        }
    }

    private String getActivationId(Feature f) throws InvalidLicenseException {
        if(usingServer) {
            return null;
        }
        // Looks up trusted-storage entries matching this feature and uses the first entry's
        // activation id; if there are no entries, it throws InvalidLicenseException.
        List<ActivationQuery.ActivationEntry> activations = Activation.queryEntries(new TrustedStorageOutputListenerByFeature(f));
        if(activations.size() == 0) {
            throw new InvalidLicenseException("License not found in trusted storage");
        }
        String activationId =  activations.get(0).getActivationId();
        return activationId;
    }

    private static boolean checkOut(License feature) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        try {
            long start = ActivityLog.startTiming();
            // False means FlexNet could not check the license out straight away; an
            // IllegalArgumentException from the API becomes an InvalidLicenseException.
            boolean checkedOut =FlexnetLicenseApi.checkOutLicense(feature, false);
            ActivityLog.logDuration(start, 1000, "initializing FlexNet license source for local license");
            return checkedOut;
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException(e);
        }
    }

    @Override
    public boolean checkIn() {
        // Returns false instead of throwing when FlexNet rejects the checkin.
        try {
            license.checkin();
        } catch (FlexlmException e) {
            return false;
        }
        return true;
    }

    public boolean isLicensedToAComputerNotAUser() {
        return usingServer;
    }

    @Override
    public Date getStartDate() {
        // The date getters return copies so callers cannot change the stored dates.
        return startDate == null ? null : new Date(startDate.getTime());
    }

    @Override
    Date getIssueDate() {
        return issueDate == null ? null : new Date(issueDate.getTime());
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate == null ? null : new Date(expiryDate.getTime());
    }

    @Override
    boolean isUsingLicenseServer() {
        return usingServer;
    }
}
