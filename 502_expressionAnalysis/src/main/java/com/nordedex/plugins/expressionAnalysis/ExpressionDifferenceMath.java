/*
 * Compares two conditions' expression values and reports how different they are. ConditionStats
 * holds each condition's count, variance, norm, name and qualifiers. compareByCount and
 * compareByNorm derive a B-over-A normalisation factor and pass it to compare. compare rescales
 * both values by its square root, takes a variance-weighted mean, and turns each side into a
 * two-sided tail value through toProbability. The product of the two tail values becomes the
 * FoldChangeResult base mean. The BigDecimal helpers share one 100-digit MathContext.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods for normalizing samples when doing a comparison and computing things like fold change/
 * log2Ratio from the normalized values
 */
public class ExpressionDifferenceMath {

    public static class FoldChangeResult {
        /**
         * Caps both fold change and log2 ratio, and is returned with a sign when exactly one side
         * is zero.
         */
        public static final int MAX_ABS_VALUE = 1000000;

        private BigDecimal baseMean;
        private double foldChange;
        private double log2Ratio;

        /**
         * Both helpers take valueB first, so each result measures B relative to A.
         */
        public FoldChangeResult(BigDecimal baseMean, double valueA, double valueB) {
            this.baseMean = baseMean;
            this.foldChange = computeFoldChange(valueB, valueA);
            this.log2Ratio = computeLog2Ratio(valueB, valueA);
        }

        /**
         * Fold change is signed and never lies strictly between -1 and 1: A=2, B=8 gives 4, while
         * A=8, B=2 gives -4. Equal non-zero values give 1.0, as does both being zero.
         */
        private static double computeFoldChange(double valueB, double valueA) {
            if(valueB == 0.0 && valueA == 0.0) {
                return 1.0;
            }
            double result;
            if(valueB >= valueA) {
                result = valueA == 0.0 ? MAX_ABS_VALUE : Math.min(MAX_ABS_VALUE, valueB / valueA);
            } else {
                result = valueB == 0.0 ? -MAX_ABS_VALUE : -Math.min(MAX_ABS_VALUE, valueA / valueB);
            }
            // A ratio A/B of up to 1.000000001 would give a fold change just below -1. Such values
            // are folded into 1.0 so near-equal values read as unchanged.
            if(result <= -1.0 && result >= -1.000000001) {
                result = 1.0;    //That looks like it could just be rounding errors
            }
            return result;
        }

        /**
         * Log2 of B/A clamped to the cap: A=2, B=8 gives 2. A zero on exactly one side gives plus
         * or minus the cap.
         */
        private static double computeLog2Ratio(double valueB, double valueA) {
            if(valueB == 0.0 && valueA == 0.0) {
                return 0.0;
            }
            if(valueA == 0.0) {
                return MAX_ABS_VALUE;
            }
            if(valueB == 0.0) {
                return -MAX_ABS_VALUE;
            }
            double result = Math.log(valueB / valueA) / Math.log(2.0);
            if(result > MAX_ABS_VALUE) {
                result = MAX_ABS_VALUE;
            }
            if(result < -MAX_ABS_VALUE) {
                result = -MAX_ABS_VALUE;
            }
            return result;
        }

        public BigDecimal getBaseMean() {
            return baseMean;
        }

        public double getFoldChange() {
            return foldChange;
        }

        public double getLog2Ratio() {
            return log2Ratio;
        }

        public static final double COLOR_THRESHOLD = 5.0;
        /**
         * log2(5) is about 2.32, so the two colour maps place their extremes at the same relative
         * change.
         */
        public static final double LOG2_COLOR_THRESHOLD = Math.log(COLOR_THRESHOLD) / Math.log(2.0);
        /**
         * Keys are fold-change values. Both -1 and 1 map to the middle colour because signed fold
         * change skips the interval between them.
         */
        public static Map<Double, Color> createColorMap() {
            Map<Double, Color> colorMap = new HashMap<Double, Color>();
            colorMap.put(-COLOR_THRESHOLD, ExpressionTrackBuilder.LOW_COLOR);
            colorMap.put(-1.0, ExpressionTrackBuilder.MID_COLOR);
            colorMap.put(1.0, ExpressionTrackBuilder.MID_COLOR);
            colorMap.put(COLOR_THRESHOLD, ExpressionTrackBuilder.HIGH_COLOR);
            return colorMap;
        }
        /**
         * On the log2 scale no change is 0, so a single middle key suffices.
         */
        public static Map<Double, Color> createLog2ColorMap() {
            Map<Double, Color> colorMap = new HashMap<Double, Color>();
            colorMap.put(-LOG2_COLOR_THRESHOLD, ExpressionTrackBuilder.LOW_COLOR);
            colorMap.put(0.0, ExpressionTrackBuilder.MID_COLOR);
            colorMap.put(LOG2_COLOR_THRESHOLD, ExpressionTrackBuilder.HIGH_COLOR);
            return colorMap;
        }
    }

    public static class ConditionStats {
        private final double count;
        private final double variance;
        private final double norm;
        private String name;
        private List<SequenceAnnotationQualifier> qualifiers;

        public ConditionStats(double count, double variance, double norm, String name, List<SequenceAnnotationQualifier> qualifiers) {
            this.count = count;
            this.variance = variance;
            this.norm = norm;
            this.name = name;
            // The qualifiers are copied at construction, but getQualifiers hands out this list
            // itself, so callers' edits change the stats.
            this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers);
        }

        public double getCount() {
            return count;
        }
        public double getVariance() {
            return variance;
        }
        public double getNorm() {
            return norm;
        }

        public String getName() {
            return name;
        }

        public List<SequenceAnnotationQualifier> getQualifiers() {
            return qualifiers;
        }

        /**
         * Linear scan returning the first matching qualifier's value, or "" when none matches.
         */
        public String getQualifierValue(String qualifierKey){
            for (SequenceAnnotationQualifier qual : qualifiers){
                if (qual.getName().equals(qualifierKey))
                    return qual.getValue();
            }
            return "";
        }
    }

    public static FoldChangeResult compareByCount(double countA, ConditionStats curveA, double countB, ConditionStats curveB) {
        // Example: counts 10 for A and 40 for B give a factor of 4.
        final double normFactor = curveB.count / curveA.count;
        return compare(countA, curveA, countB, curveB, normFactor);
    }

    public static FoldChangeResult compareByNorm(double normA, ConditionStats curveA, double normB, ConditionStats curveB) {
        final double normFactor = curveB.norm / curveA.norm;
        return compare(normA, curveA, normB, curveB, normFactor);
    }

    public static FoldChangeResult compare(double normA, ConditionStats curveA, double normB, ConditionStats curveB, final double normFactor) {
        // Example: variances 1 and 3 give A a weight of 0.25 and B a weight of 0.75. When both are
        // zero each side gets 0.5.
        double weightingA = curveA.variance == 0.0 && curveB.variance == 0.0 ? 0.5 : curveA.variance / (curveA.variance + curveB.variance);
        final double weightingB = 1.0 - weightingA;

        final double normFactorSqrt = Math.sqrt(normFactor);
        // Example: factor 4 has square root 2, so normA=5 becomes 10 and normB=20 becomes 10. Both
        // sides then sit on a shared middle scale.
        final double normalisedA = normA * normFactorSqrt;
        final double normalisedB = normB / normFactorSqrt;

        //calculate a weighted mean of A and B
        double weightedMean = ((normalisedA * weightingA) + (normalisedB * weightingB));

        //calculate it back to the original scale
        final double x1 = weightedMean / normFactorSqrt;
        // Continuing the example: a weighted mean of 10 maps back to x1=5 on A's scale and x2=20
        // on B's scale.
        final double x2 = weightedMean * normFactorSqrt;

        // Counts are rounded up to whole sizes. A zero size forces that side's rate to 0 instead
        // of dividing by zero.
        int countFloorA = (int) Math.ceil(curveA.count);
        int countFloorB = (int) Math.ceil(curveB.count);
        double probABNext = countFloorA == 0 ? 0.0 : x1 / countFloorA;
        double probACNext = countFloorB == 0 ? 0.0 : x2 / countFloorB;

        // Each expected rate is capped at the larger observed per-count rate of the two
        // conditions.
        double max = Math.max(normA / curveA.count, normB / curveB.count);
        if(probABNext > max) {
            probABNext = max;
        }

        if(probACNext > max) {
            probACNext = max;
        }


        BigDecimal likeliHoodAB = toProbability(probABNext, countFloorA, normA);
        BigDecimal likeliHoodAC = toProbability(probACNext, countFloorB, normB);

        BigDecimal actualLikelihood = multiply(likeliHoodAB,likeliHoodAC);
        // The fold change is computed from the rescaled values, so the normalisation factor is
        // already removed from the ratio.
        return new FoldChangeResult(actualLikelihood, normalisedA, normalisedB);
    }

    /**
     * Calculate a probability value, doubled and capped at one
     */
    private static BigDecimal toProbability(double lambdaNext, int shape, double x) {
        BigDecimal fromBDlb;
        // When x is at or below the expected total lambdaNext*shape, the lower range 0..ceil(x) is
        // used. Otherwise one minus the range 0..floor(x-1) is used. Example: lambda 0.5 and shape
        // 10 give 5, so x=3 takes the lower branch and x=8 the upper one.
        if (x <= lambdaNext * shape) {
            fromBDlb = scaledValue(lambdaNext, shape, 0, (int) Math.ceil(x));
        } else {
            BigDecimal upper = BigDecimal.ONE;
            int end = (int) Math.floor(x - 1);
            // upper tail: one minus the value up to x - 1
            BigDecimal cl = scaledValue(lambdaNext, shape, 0, end);
            BigDecimal cu = upper;
            fromBDlb = subtract(cu , cl);
        }
        // Any tail value outside [0,1] aborts with IllegalStateException before it is doubled.
        if (fromBDlb.compareTo(BigDecimal.ZERO) < 0) throw new IllegalStateException();
        if (fromBDlb.compareTo(BigDecimal.ONE) > 0) throw new IllegalStateException();
        return doubleCapped(fromBDlb);
    }

    public static BigDecimal scaledValue (double lambda, int size, int begin, int end) {
        // Wraps the double from ProbabilityUtilities through BigDecimal.valueOf, so precision is
        // limited to that double.
        return BigDecimal.valueOf(com.nordedex.utilities.ProbabilityUtilities.cumulativeProbability(lambda, size, begin, end));
    }

    private static BigDecimal doubleCapped(BigDecimal toDouble) {
        // Doubling makes a one-sided tail two-sided: 0.3 becomes 0.6, while 0.7 becomes 1.4 and is
        // capped to 1.
        BigDecimal dp = multiply(toDouble, BigDecimal.valueOf(2l));
        if(dp.compareTo(BigDecimal.ONE) > 0) {
            dp = BigDecimal.ONE;
        }
        return dp;
    }

    /**
     * 100 significant digits with half-even rounding keep products of many small tail values from
     * underflowing.
     */
    public static final MathContext MATH_CONTEXT = new MathContext(100, RoundingMode.HALF_EVEN);

    private static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // The shortcuts use ==, so they fire only for the very ZERO and ONE constants, such as the
        // ONE doubleCapped stores. Equal values from arithmetic still go through multiply.
        if(a == BigDecimal.ZERO || b == BigDecimal.ZERO) {
            return BigDecimal.ZERO;
        }
        if(a == BigDecimal.ONE) {
            return b;
        }
        if(b == BigDecimal.ONE) {
            return a;
        }
        return a.multiply(b, MATH_CONTEXT);
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if(b == BigDecimal.ONE) {
            return a;
        }
        // A zero divisor makes BigDecimal.divide throw ArithmeticException.
        return a.divide(b, MATH_CONTEXT);
    }


    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // A ZERO constant on either side returns the other operand untouched. Otherwise the sum is
        // rounded to MATH_CONTEXT.
        if(a == BigDecimal.ZERO) {
            return b;
        }
        if(b == BigDecimal.ZERO) {
            return a;
        }
        return a.add(b, MATH_CONTEXT);
    }

    private static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        // Returns a unchanged only when b is the ZERO constant. Otherwise the difference is
        // rounded to MATH_CONTEXT.
        if(b == BigDecimal.ZERO) {
            return a;
        }
        return a.subtract(b, MATH_CONTEXT);
    }

}
