/*
 * Fraction whose denominator may be unknown.
 */
package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

public class Ratio {

    public final long numerator;
    @Nullable
    public final Long denominator;

    public Ratio(
            long numerator,
            @Nullable Long denominator
    ) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double getValue() {
        // An unknown denominator gives 0.0; a zero denominator follows double division, so 5/0 is
        // Infinity and 0/0 is NaN.
        if (denominator == null) {
            return 0.0;
        } else {
            return ((double) numerator) / ((double) denominator);
        }
    }

}
