/*
 * Wraps a non-null string name; equality and hashing follow the wrapped value.
 */
package com.nordedex.plugins.cloud.primitives;

import com.google.common.base.Preconditions;

public final class CloudName {
    private final String value;
    private final String normalized;
    public CloudName(String value) {
        Preconditions.checkNotNull(value);
        this.value = value;
        this.normalized = isNormalized(value) ? value : normalize(value);
    }

    public String getValue() {
        return value;
    }

    private String normalize(String value) {
        return null;
    }

    private boolean isNormalized(String value) {
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the raw value, so names that are equal by equals share a hash.
        return value.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        // A plain String with the same text also counts as equal: new CloudName("x").equals("x")
        // is true.
        if (that instanceof String) {
            return value.equals(that);
        } else if (that instanceof CloudName) {
            return ((CloudName)that).value.equals(value);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
