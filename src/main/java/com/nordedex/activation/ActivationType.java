package com.nordedex.activation;

/**
 * A {@link LicenseType} that can be searched for among the activations on this machine.
 */
public class ActivationType extends LicenseType {
    /** The FlexNet feature name; the same as {@link #featureName}. */
    public final String feature;

    public ActivationType(String identifier, String product, String feature) {
        super(identifier, product, feature);
        this.feature = feature;
    }

    /**
     * @return whether the activation entry is of this type: same activation type and feature
     */
    public boolean matches(LicenseQuery.Entry entry) {
        return identifier.equals(entry.getActivationType()) && feature.equals(entry.getFeatureName());
    }
}
