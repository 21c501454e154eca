/*
 * Supplies licenses from the flexlm trusted-storage source without a license server.
 * requestFlexnetLicense asks findFeatureSpecifier for the first requested feature name that the
 * source lists, then wraps it in a License with date-setback detection turned off. For the LOCAL
 * feature, the stored versions are narrowed to the one whose license key matches the activated
 * key. The first version whose yyyy.MMdd version date falls after the build date is then chosen;
 * if none does, the build date itself is used. TRIAL gets version "1.0", and any other feature
 * gets the build date.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildDate;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationExecution;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link com.nordedex.iseek.license.LicenseProvider} that obtains licenses from FLEXnet trusted storage,
 * looking for the features listed by {@link com.nordedex.iseek.license.LicenseProvider.Type}.
 */
class FlexnetLicenseProvider extends LicenseProvider {

    @Override
    protected License requestFlexnetLicense(LicenseProvider.Type type) throws FlexlmException, InvalidLicenseException {
        LicenseSource source = ApplicationActivationExecution.getLicenseSource();
        // A null specifier means none of the type's features is in the source, and the null result
        // lets acquireLicense report "no license" instead of failing.
        FeatureSpecifier specifier = findFeatureSpecifier(source, type.getFeatures());
        if(specifier == null) {
            return null;
        }
        source.enableDateSetbackDetection(false);
        return new License(specifier, source);
    }

    /**
     * Narrows features to the single one whose key, read by getFeatureLicenseKey, equals
     * licenseString. With no activated key, no match, or a key read that throws partway through
     * the loop, the whole array comes back unchanged, so the result is empty only if the input
     * was.
     */
    private static Feature[] filterFeatures(Feature[] features, String licenseString) {
        if(licenseString == null) {
            return features;
        }
        try {
            for (Feature feature : features) {
                if(licenseString.equals(getFeatureLicenseKey(feature))) {
                    return new Feature[]{feature};
                }
            }
        } catch (InvalidLicenseException e) {
            return features;
        }
        return features;
    }

    /**
     * Walks possibleFeatures in order, so for TrialOrLocal the LOCAL feature wins when both are
     * present. Only the first name the source lists is ever used: if it is LOCAL and no version is
     * current, a build-dated specifier is returned rather than trying TRIAL.
     */
    private static FeatureSpecifier findFeatureSpecifier(LicenseSource source, List<String> possibleFeatures) throws FlexlmException, InvalidLicenseException {
        for (String feature : possibleFeatures) {
            if(Arrays.asList(source.getFeatureList()).contains(feature)) {
                if(ApplicationActivationTypes.LOCAL.featureName.equals(feature)) {//nonfloating
                    Feature[] versions = source.getFeatureDetails(ApplicationActivationTypes.LOCAL.featureName);
                    if(versions == null) {
                        // A listed LOCAL feature with no details becomes major code -999, which
                        // LicenseProvider.acquireLicense handles alongside -10, -31 and -5.
                        throw new FlexlmException(-999, 0);
                    }
                    versions = filterFeatures(versions, Activation.getActivatedLicenseKey());
                    for (Feature version : versions) {
                        if(isFeatureCurrent(version)) {
                            return new FeatureSpecifier(version);
                        }
                    }
                    // No stored version dates past the build, so the specifier requests the build
                    // date itself, formatted yyyy.MMdd.
                    return new FeatureSpecifier(feature, formatVersionDate());
                } else {
                    return new FeatureSpecifier(feature, ApplicationActivationTypes.TRIAL.featureName.equals(feature) ? "1.0" : formatVersionDate());
                }
            }
        }
        return null;
    }

    /**
     * A version is current only when its string parses as yyyy.MMdd and that day is strictly after
     * the build date; a ParseException from either the version or the build date makes it not
     * current.
     */
    private static boolean isFeatureCurrent(Feature version) {
        try {
            Date featureDate = getVersionDateFormat().parse(version.getVersion());
            return featureDate.getTime() > BuildDate.getDate().getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    protected boolean usesLicenseServer() {
        return false;
    }

    /**
     * Each call returns a new, empty holder, so the holder given to each
     * ActiveFlexNetLicenseInformation is never shared with other calls.
     */
    @Override
    protected AtomicReference<License> getLicenseHolder() {
        return new AtomicReference<License>();
    }

    /**
     * The eligibility expiry date is printed with the full month name, e.g. "07 March";
     * presentInstance must have a non-null upgrade eligibility expiry date for
     * SimpleDateFormat.format to work.
     */
    @Override
    protected String buildRestrictedMessage(LicenseInformation presentInstance, String prefix) {
        return "Your license only includes free " + prefix + " upgrades to versions of " + BuildInfo.getProductName() + " released before " +
                new SimpleDateFormat("dd MMMM yyyy").format(presentInstance.getUpgradeEligiblityExpiryDate()) + ". " +
                "To unlock " + prefix + " features again, you can purchase a " + prefix + " upgrade for a fraction of the normal license cost.";

    }
}
