package com.nordedex.activation;

/**
 * A licensed product as the activation utility knows it: how it is activated, the product name
 * and the FlexNet feature it grants.
 */
public class LicenseType {
    /** The activation type, e.g. "PUBLISHER ACTIVATION" or "SERVED ACTIVATION". */
    public final String identifier;
    public final String product;
    public final String featureName;

    public LicenseType(String identifier, String product, String featureName) {
        this.identifier = identifier;
        this.product = product;
        this.featureName = featureName;
    }
}
