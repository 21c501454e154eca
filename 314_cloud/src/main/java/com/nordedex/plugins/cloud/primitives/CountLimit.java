/*
 * Pairs a possibly unknown count with its maximum.
 */
package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

public class CountLimit {

    @Nullable
    public Integer count;
    public Integer max;

    public CountLimit(@Nullable Integer count, Integer max) {
        this.count = count;
        this.max = max;
    }

    public boolean isWithinLimit() {
        // An unknown count is never within the limit, and reaching the maximum still is: 5 of 5
        // gives true.
        return count != null && (count <= max);
    }

}
