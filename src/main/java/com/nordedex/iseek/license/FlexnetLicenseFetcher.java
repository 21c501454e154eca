/*
 * Builds the FlexNet License to check out from trusted storage on this computer. It reads the
 * licence source, takes the first activation type that serves one of the requested Type's features
 * and is available, and pairs that type's default feature with the source. A timeout, a missing
 * source or no usable feature each becomes an InvalidLicenseException, which FlexNetType shows to
 * the user or turns into a null result.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Obtains licences activated on this computer (held in FlexNet trusted storage): single-user,
 * group, trial and borrowed floating licences.
 */
class FlexnetLicenseFetcher extends FlexNetType {
    private static final AtomicReference<License> checkedOutLicense = new AtomicReference<License>();

    @Override
    protected License createLicense(Type type) throws FlexlmException, InvalidLicenseException {
        LicenseSource source;
        try {
            source = FlexnetLicenseApi.obtainLicenseSource(true);
        } catch (LicenseApiConnection.TimeoutException e) {
            throw new InvalidLicenseException("Timed out reading your license from trusted storage");
        }
        if (source == null) {
            throw new InvalidLicenseException("The FlexNet licensing service is not installed");
        }
        FeatureSpecifier specifier = null;
        // The order of getAllTypes decides the winner. For TrialOrLocal, a single-user and a group
        // activation both qualify, and whichever comes first and is available is used.
        for (ApplicationActivationType activationType : ApplicationActivationType.getAllTypes()) {
            if (!type.getFeatures().contains(activationType.feature)) {
                continue;
            }
            try {
                if (activationType.isAvailable(source)) {
                    specifier = activationType.findDefaultFeature(source);
                    break;
                }
            } catch (LicenseApiConnection.TimeoutException e) {
                throw new InvalidLicenseException("Timed out reading your license from trusted storage");
            }
        }
        // Also reached when the first available type's findDefaultFeature returns null, since the
        // loop has already stopped there.
        if (specifier == null) {
            throw new InvalidLicenseException("No license was found in trusted storage");
        }
        return new License(specifier, source);
    }

    @Override
    protected boolean isQueueable() {
        // False means checkOut passes no queued listener, so this class never sets the shared
        // reference or throws QueuingException.
        return false;
    }

    @Override
    protected AtomicReference<License> getCheckedOutLicenseRef() {
        return checkedOutLicense;
    }

    @Override
    protected String getUpgradeMessage(LicenseInformation computerLicense, String upgradeTo) {
        return "Your license does not include a free upgrade to " + upgradeTo;
    }
}
