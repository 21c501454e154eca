package com.nordedex.activation;

/**
 * The FlexNet feature of a licensed product, for checking a licence out.
 */
public class ActivationFeature extends LicenseType {
    public ActivationFeature(String identifier, String product, String featureName) {
        super(identifier, product, featureName);
    }
}
