package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.VersionCheck;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.nordedex.iseek.license.LicenseSources;
import com.nordedex.iseek.license.ServerLicenseInformation;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * FlexNet activation types of the application's own licenses
 */
public class ApplicationActivationType extends ActivationType {
    private int toAdjustedVersion(String version) {
        return ServerLicenseInformation.getAdjustedUltraVersion(Integer.parseInt(version));
    }

    private boolean isFeatureCurrent(Feature fr, boolean isFloating) {
        try {
            Date exp = ActivationDates.parseDate(fr.getExpirationDate(), true);
            // A non-floating feature with an expiry date is judged only by that date; version
            // checks apply only when there is no such date or the feature is floating.
            if (exp!=null && !isFloating)
                return exp.after(new Date());

            if (VersionCheck.isSkipped()) {
                return true;
            }

            String actualVersion = fr.getVersion();
            if(isFloating) {
                // A floating version that is not all digits is treated as current; a digit version
                // must be at least the running application version after adjustment.
                if (actualVersion.matches("\\d+")) {
                    return toAdjustedVersion(actualVersion) >= ApplicationInfo.getVersionNumber();
                }
                return true;
            }
            // The version of a non-floating feature is derived from its start date and stated
            // version before comparison.
            actualVersion = ActivationDates.toVersion(ActivationDates.parseDate(fr.getStartDate(), false), actualVersion);

            return toAdjustedVersion(actualVersion) >= ApplicationInfo.getVersionNumber();
        } catch (ParseException e) {
            return false; // assume not current
        }
    }

    public static final String SINGLE_USER_FEATURE = "single_user_license";
    public static final String GROUP_FEATURE = "group_license";
    private static final String FLOATING_FEATURE = "floating_license";
    public static final String PUBLISHER_IDENTIFIER = "PUBLISHER ACTIVATION";
    private static final String SERVED_IDENTIFIER = "SERVED ACTIVATION";
    public static final ApplicationActivationType PRO_SINGLE_USER = new ApplicationActivationType(PUBLISHER_IDENTIFIER, "Geneious Pro Single User", SINGLE_USER_FEATURE);
    public static final ApplicationActivationType PRIME_PERSONAL = new ApplicationActivationType(PUBLISHER_IDENTIFIER, "Geneious Prime Personal", SINGLE_USER_FEATURE);
    public static final ApplicationActivationType PRIME_GROUP = new ApplicationActivationType(PUBLISHER_IDENTIFIER, "Geneious Prime Group", GROUP_FEATURE);
    public static final ApplicationActivationType PRO_FLOATING = new ApplicationActivationType(SERVED_IDENTIFIER, "Geneious Pro Floating", FLOATING_FEATURE);
    /**
     * This type equals PRO_FLOATING under equals, since the identifier, product and feature are
     * the same.
     */
    public static final ApplicationActivationType PRO_FLOATING_SECOND = new ApplicationActivationType(SERVED_IDENTIFIER, "Geneious Pro Floating", FLOATING_FEATURE);
    //default types are things that don't get their features created by plugins
    public static final ApplicationActivationType[] DEFAULT_TYPES = new ApplicationActivationType[]{PRIME_GROUP, PRIME_PERSONAL, PRO_SINGLE_USER};

    /** The name other code uses for {@link #PRO_SINGLE_USER}. */
    public static final ApplicationActivationType PUBLISHER_SINGLE_USER = PRO_SINGLE_USER;
    /** The name other code uses for {@link #PRO_FLOATING}. */
    public static final ApplicationActivationType SERVED_FLOATING = PRO_FLOATING;
    /** The name other code uses for {@link #PRO_FLOATING_SECOND}, a distinct instance from {@link #SERVED_FLOATING}. */
    public static final ApplicationActivationType SERVED_FLOATING_ALT = PRO_FLOATING_SECOND;

    private ApplicationActivationType(String identifier, String product, String feature) {
        super(identifier, product, feature);
    }

    public static List<ApplicationActivationType> getAllTypes() {
        return Arrays.asList(PRIME_GROUP, PRIME_PERSONAL, PRO_SINGLE_USER, PRO_FLOATING, PRO_FLOATING_SECOND);
    }

    public static List<String> getFeatureNames() {
        return Arrays.asList(SINGLE_USER_FEATURE, GROUP_FEATURE, FLOATING_FEATURE);
    }

    /*
    Used to see if there's information for a feature in the FlexNet LicenseSource
    This does NOT check that the type of license is available!  It merely checks there's license information of the product
    */
    public final boolean isAvailable(LicenseSource l) throws LicenseApiConnection.TimeoutException, FlexlmException {
        return Objects.nonNull(LicenseSources.getFeatures(l, feature, false));
    }

    /*
    Gets the feature that will be used among the current features: the one whose activation ID matches
    manualActivationID if there is one, otherwise the last non-trial feature (unless strict), otherwise a trial,
    otherwise a default specifier for the feature.
     */
    public FeatureSpecifier findFeature(LicenseSource l, String manualActivationID, boolean strict) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        Feature list[] = LicenseSources.getFeatures(l, feature, false); //Query the entire library for any features
        // A null list from LicenseSources becomes a FlexlmException, unlike isAvailable, which
        // reports it as false.
        if (list == null) throw new FlexlmException(-999, 0);

        Feature ours = null;
        Feature trial = null;
        for (Feature fr : list) {
            // Floating behaviour is chosen by identity with PRO_FLOATING only, so
            // PRO_FLOATING_SECOND is judged like a non-floating feature here.
            if (!isFeatureCurrent(fr, this == PRO_FLOATING)) continue;

            ServerLicenseInformation.VendorInfo vs = new ServerLicenseInformation.VendorInfo(fr.getVendorString());
            // Trials are checked first, so a trial never matches manualActivationID. With several
            // trials or non-trial features, the last one in the list wins.
            if (ServerLicenseInformation.isTrial(vs.entitlementId)) {
                trial = fr;
            }
            else if (vs.entitlementId != null && vs.entitlementId.equals(manualActivationID)) {
                return new FeatureSpecifier(fr);
            }
            else if (!strict) {
                ours = fr;
            }
        }
        if (ours != null) return new FeatureSpecifier(ours);
        //If we found a trial we return the trial
        if (trial != null) return new FeatureSpecifier(trial);
        // Fallback specifier when no current feature is found, so callers always get a non-null
        // result.
        return new FeatureSpecifier(feature, "10000");
    }

    public FeatureSpecifier findDefaultFeature(LicenseSource l) throws FlexlmException, LicenseApiConnection.TimeoutException, InvalidLicenseException {
        return findFeature(l, null, false);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, feature, product);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires the exact same class, so a plain ActivationType with the same fields
        // is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        ActivationType otherLA = (ActivationType) o;
        return Objects.equals(identifier, otherLA.identifier) &&
                Objects.equals(feature, otherLA.feature) &&
                Objects.equals(product, otherLA.product);
    }


    @Override
    public String toString() {
        return "ApplicationActivationType{" +
                "identifier='" + identifier + '\'' +
                ", feature='" + feature + '\'' +
                ", product='" + product + '\'' +
                '}';
    }
}
