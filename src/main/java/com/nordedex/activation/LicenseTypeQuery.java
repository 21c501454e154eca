/*
 * Keeps each fulfillment that at least one given ActivationType matches, meaning the same first
 * activation type and feature name.
 */
package com.nordedex.activation;

import java.util.Arrays;
import java.util.List;

/**
 * Finds the fulfillments of any of the given activation types.
 */
public class LicenseTypeQuery extends LicenseQuery {
    private final List<ActivationType> types;

    public LicenseTypeQuery(ActivationType... types) {
        // Cloning the varargs array stops the caller changing the types afterwards.
        this.types = Arrays.asList(types.clone());
    }

    @Override
    protected boolean matches(Entry entry) {
        for (ActivationType type : types) {
            if (type.matches(entry)) {
                return true;
            }
        }
        return false;
    }
}
