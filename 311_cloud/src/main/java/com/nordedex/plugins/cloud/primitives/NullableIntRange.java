/*
 * Mutable integer bounds; isValid is true for min 2, max 5 but false whenever min is null.
 */
package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

public class NullableIntRange {
    @Nullable
    public Integer min;
    public Integer max;

    public NullableIntRange(@Nullable Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public boolean isValid() {
        return min != null && min <= max;
    }
}
