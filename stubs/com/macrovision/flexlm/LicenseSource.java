// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * Where licences come from: local trusted storage or a licence server. The stand-in cannot open
 * any source, so {@link #createLicenseSource} always throws.
 */
public class LicenseSource {
    private final String name;

    private LicenseSource(String name) {
        this.name = name;
    }

    /**
     * @param name "TRUSTED_STORAGE" or a server specification such as port@host
     * @throws FlexlmException always: no licence service is available
     */
    public static LicenseSource createLicenseSource(String name, VendorInfo vendorInfo, ConnectionData connectionData) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public String getName() {
        return name;
    }

    /**
     * @throws FlexlmException always: no licence service is available
     */
    public Feature[] getFeatureDetails(String featureName) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public void enableDateSetbackDetection(boolean enable) {
    }
}
