/*
 * Supplies LicenseChecker with the FlexNet steps for licenses held on this machine. It obtains a
 * license source, finds the feature for the requested activation type, keyed by the most recent
 * activation key, and wraps both in a License. The serverMode flag fixed at construction is passed
 * through to the feature lookup. It also provides the version error message and builds the active
 * license information.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

class LocalFlexNetLicenseLoader extends LicenseChecker {
    private boolean serverMode;

    LocalFlexNetLicenseLoader(boolean serverMode) {
        this.serverMode = serverMode;
    }

    @Override
    protected License getFlexnetLicense(ApplicationActivationType type, boolean forceObtain) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        // A forced obtain passes false, so a source is always obtained; null means no source, and
        // no license is returned.
        LicenseSource source = FlexnetLicenseApi.obtainLicenseSource(!forceObtain);
        if (source == null) {
            return null;
        }
        // A source with no feature matching the type, key and serverMode gives null instead of an
        // exception.
        FeatureSpecifier spec = type.findFeature(source, Activation.getMostRecentKey(), serverMode);
        if (spec == null) {
            return null;
        }
        // Date setback detection is switched off on the source before the License is created from
        // it.
        source.enableDateSetbackDetection(false);
        
        return new License(spec, source);

    }

    @Override
    protected String getLicenseErrorMessage(LicenseInformation flexnetLicense) {
        String version = AppBuild.getApplicationName();
        // The message shows the license's highest licensed version and a purchase page link from
        // AppBuild.
        return "Your license only licenses version "
                + flexnetLicense.getUltraVersion()
                + " and earlier of "
                + version
                + ". You can purchase a license for "
                + AppBuild.getProductName()
                + " online at "
                + AppBuild.Links.getUrl(
                AppBuild.Links.getPurchasePage()
        )
                + ".";
    }

    @Override
    protected ActiveFlexNetLicenseInformation createActiveInformation(License license, boolean mightBeBorrowed) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException {
        // The local loader passes null as the third constructor argument.
        return new ActiveFlexNetLicenseInformation(license, mightBeBorrowed, null);
    }
}
