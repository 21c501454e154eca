/*
 * Holds a numerator and an optional denominator; getRatio divides them as doubles.
 */
package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

/**
 * Container for a numerator / denominator ratio.
 *
 */
public class Ratio {

    public final long numerator;

    @Nullable
    public final Long denominator;

    public Ratio(long numerator, Long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double getRatio() {
        // A missing denominator yields 0. A zero denominator follows double division, giving
        // Infinity or NaN; 3 over 4 gives 0.75.
        if(denominator == null) {
            return 0;
        }
        return ((double)numerator)/((double)denominator);
    }

}
