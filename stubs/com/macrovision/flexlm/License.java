// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * A request for one feature from a licence source or server. In this stand-in a checkout always
 * fails, so {@link #getFeature()} is always null.
 */
public class License {
    private final FeatureSpecifier featureSpecifier;
    private int queueMode;

    public License(FeatureSpecifier featureSpecifier, String serverSpec, VendorInfo vendorInfo, ConnectionData connectionData) {
        this.featureSpecifier = featureSpecifier;
    }

    public License(FeatureSpecifier featureSpecifier, LicenseSource source) {
        this.featureSpecifier = featureSpecifier;
    }

    public FeatureSpecifier getFeatureSpecifier() {
        return featureSpecifier;
    }

    public void setQueueMode(int queueMode) {
        this.queueMode = queueMode;
    }

    public int getQueueMode() {
        return queueMode;
    }

    /**
     * @throws FlexlmException always: no licence is ever granted
     */
    public boolean checkout(int count) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public void checkin() throws FlexlmException {
    }

    /**
     * @return false: nothing is ever queued
     */
    public boolean checkoutIsStillQueued() throws FlexlmException {
        return false;
    }

    /**
     * @return null: no feature is ever checked out
     */
    public Feature getFeature() {
        return null;
    }
}
