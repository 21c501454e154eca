package com.nordedex.iseek.license;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

/**
 * Access to FlexNet licence sources.
 */
public class LicenseSources {
    private LicenseSources() {
    }

    /**
     * Forgets the trusted storage source, so it is read again next time (e.g. after activation
     * changed it).
     */
    public static void clearLicenseSource() {
        FlexnetLicenseApi.reset();
    }

    /**
     * @return the details of all features with the name in the source, or null if there is no source
     */
    public static Feature[] getFeatures(LicenseSource source, String featureName, boolean interactive) throws LicenseApiConnection.TimeoutException, FlexlmException {
        if (source == null) {
            return null;
        }
        return FlexnetLicenseApi.fetchFeatureDetails(source, featureName, interactive);
    }
}
