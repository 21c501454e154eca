/*
 * Immutable fraction; getRatio divides as double, so 1 over 4 gives 0.25, and it returns 0 when
 * the denominator is null.
 */
package com.nordedex.plugins.cloud.primitives;

public class Ratio {
    public final long numerator;
    public final Long denominator;

    public Ratio(long numerator, Long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double getRatio() {
        if(denominator == null) {
            return 0d;
        } else {
            return ((double)numerator) / denominator;
        }
    }
}
