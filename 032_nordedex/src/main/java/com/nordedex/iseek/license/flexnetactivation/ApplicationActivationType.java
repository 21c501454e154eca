/*
 * Defines the activation types the application knows and picks which stored feature of a type to
 * check out. findFeature fetches the type's features from a license source and drops those that
 * isFeatureValid rejects by expiry or version. It then ranks the rest: a feature whose
 * vendor-string activation ID equals the requested ID wins at once, then the last valid non-trial
 * feature when any may be used, then the last trial feature. If none of these exists, it builds a
 * specifier from the feature name alone.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.iseek.license.FlexnetLicenseApi;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.nordedex.iseek.license.VendorStringLicense;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ApplicationActivationType extends ActivationType {

    public static final ApplicationActivationType PUBLISHER_SINGLE_USER = new ApplicationActivationType("PUBLISHER ACTIVATION", "Geneious Pro Single User", "single_user_license");
    public static final ApplicationActivationType SERVED_FLOATING = new ApplicationActivationType("SERVED ACTIVATION", "Geneious Pro Floating", "floating_license");
    public static final ApplicationActivationType SERVED_FLOATING_ALT = new ApplicationActivationType("SERVED ACTIVATION", "Geneious Pro Floating", "floating_license");

    /**
     * Parses the decimal version and passes it through VendorStringLicense's adjustment before any
     * comparison with the release version.
     */
    private int parseAdjustedVersion(String versionString) throws ParseException {
        int versionNumber = Integer.parseInt(versionString);
        return VendorStringLicense.getAdjustedUltraVersion(versionNumber);
    }

    /**
     * @param feature The {@link Feature} object to check
     * @param checkBuild True for {@link #SERVED_FLOATING}: the expiry date is then not checked and a purely
     *                   numeric version is checked directly against the release version.
     */
    private boolean isFeatureValid(Feature feature, boolean checkBuild) {
        // Outside build checking, a dated expiry decides alone: the feature stays valid only while
        // that date lies in the future, and its version is ignored. An undated feature, or any
        // floating check, falls through to the version tests.
        try {
            Date featureExpiryDate = ActivationDates.parseDate(feature.getExpirationDate(), true);
            if (featureExpiryDate != null && !checkBuild) {
                return featureExpiryDate.after(new Date());
            }

            if (VersionChecks.isVersionCheckDisabled()) {
                return true;
            }

            String versionString = feature.getVersion();
            // For floating checks only an all-digit version is compared: version 7 is adjusted and
            // compared with the release version, while 7.1 fails the digit test and is accepted.
            if (checkBuild) {
                if (versionString.matches("\\d+")) {
                    return parseAdjustedVersion(versionString) >= AppBuild.getReleaseVersion();
                }
                return true;
            }

            // Otherwise the start date and version string are combined into one version number,
            // and the feature is valid only for releases not newer than that number.
            Date startDate = ActivationDates.parseDate(feature.getStartDate(), false);
            String longPubDate = ActivationDates.toVersionNumber(startDate, versionString);
            return parseAdjustedVersion(longPubDate) >= AppBuild.getReleaseVersion();
        } catch (ParseException e) {
            return false;
        }
    }

    private ApplicationActivationType(String identifier, String product, String feature) {
        super(identifier, product, feature);
    }

    public static List<ApplicationActivationType> getAllTypes() {
        return Arrays.asList(PUBLISHER_SINGLE_USER, SERVED_FLOATING, SERVED_FLOATING_ALT);
    }
    
    public static List<String> getFeatureNames() {
        return Arrays.asList(PUBLISHER_SINGLE_USER.featureName, SERVED_FLOATING.featureName, SERVED_FLOATING_ALT.featureName);
    }

    public FeatureSpecifier findFeature(LicenseSource source, String idToMatch, boolean serialMustMatch) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        Feature[] features = FlexnetLicenseApi.fetchFeatureDetails(source, featureName, false);
        if (features == null) {
            throw new FlexlmException(-999, 0);
        }

        Feature trialFeature = null;
        Feature defaultFeature = null;
        for(Feature feature : features) {
            // Build checking is chosen by identity, so only the SERVED_FLOATING instance uses it.
            if(!isFeatureValid(feature, this == SERVED_FLOATING)) {
                continue;
            }
            VendorStringLicense.VendorStringData vendorString;
            try {
                vendorString = new VendorStringLicense.VendorStringData(feature.getVendorString());
            } catch (ParseException e) {
                // A malformed vendor string on any valid feature aborts the whole search, even if
                // a later feature would match.
                throw new InvalidLicenseException(e);
            }

            // Trial features are tested first, so a trial feature is never returned through an ID
            // match.
            if (VendorStringLicense.isTrial(vendorString.activationId)) {
                trialFeature = feature;
            }
            else if (vendorString.activationId != null && vendorString.activationId.equals(idToMatch)) {
                return new FeatureSpecifier(feature);
            } else if(!serialMustMatch) {
                defaultFeature = feature;
            }
        }

        if (defaultFeature != null) {
            return new FeatureSpecifier(defaultFeature);
        } else if (trialFeature != null) {
            return new FeatureSpecifier(trialFeature);
        } else {
            return new FeatureSpecifier(featureName, "10000");
        }
    }

    public FeatureSpecifier findDefaultFeature(LicenseSource source) throws FlexlmException, LicenseApiConnection.TimeoutException, InvalidLicenseException {
        return findFeature(source, null, false);
    }
}
