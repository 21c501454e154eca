/*
 * Holds one of two immutable threshold kinds, a fraction or a count; the base's private
 * constructor lets only the nested classes extend it, so callers tell the kinds apart by type and
 * read the getter. toString gives text such as ByFraction(0.5) or ByCount(10).
 */
package com.nordedex.plugins.nextgenBiologics;

public class Threshold {

    private Threshold() {
    }

    public static class FractionThreshold extends Threshold {
        private final double fraction;

        public FractionThreshold(double fraction) {
            this.fraction = fraction;
        }

        public double getFraction() {
            return fraction;
        }

        @Override
        public String toString() {
            return "ByFraction" + "(" + fraction + ")";
        }
    }

    public static class CountThreshold extends Threshold {
        private final int count;

        public CountThreshold(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return "ByCount" + "(" + count + ")";
        }
    }
}
