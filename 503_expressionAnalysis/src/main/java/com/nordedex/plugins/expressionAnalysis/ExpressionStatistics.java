/*
 * Compares a feature's expression counts between two samples and produces a signed fold change and
 * a p-value. compare rescales both counts by the square root of a size or average ratio and pools
 * them into a weighted mean. It turns that mean back into an expected count per sample and
 * measures how unlikely each observed count is under a binomial model. Each tail probability is
 * doubled and capped at one, and the two tails are multiplied into the p-value. All BigDecimal
 * arithmetic goes through helpers that share one 100-digit MathContext.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.common.DebugSettings;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionStatistics {

    public static class FoldChangeResult {
        /**
         * Caps the fold magnitude, so a zero count on one side yields plus or minus 1000000
         * instead of an infinite ratio.
         */
        public static final int MAX_RATIO = 1000000;
        private BigDecimal pValue;
        private double foldChange;

        public FoldChangeResult(BigDecimal pValue, double sample1Expression, double sample2Expression) {
            this.pValue = pValue;
            // Sample 2 is passed as the numerator, so the fold is positive when sample 2 is
            // higher: 2 and 8 give 4, while 8 and 2 give -4.
            foldChange = computeFoldChange(sample2Expression, sample1Expression);
        }


        /**
         * Returns a signed ratio whose magnitude is at least 1: positive when sampleA is at least
         * sampleB and negative otherwise. Two zeros give 1.
         */
        private static double computeFoldChange(double sampleA, double sampleB) {
            if (sampleA == 0 && sampleB == 0) {
                return 1;
            }
            double fold;
            if (sampleA >= sampleB) {
                fold = sampleB == 0 ? MAX_RATIO : Math.min(MAX_RATIO, sampleA / sampleB);
            } else {
                fold = sampleA == 0 ? -MAX_RATIO : -Math.min(MAX_RATIO, sampleB / sampleA);
            }
            // A fold within 1e-9 below -1 becomes +1, so nearly equal inputs report the same fold
            // as exactly equal ones.
            if (fold <= -1 && fold >= -1.000000001) {
                fold = 1;
            }
            return fold;
        }

        public BigDecimal getPValue() {
            return pValue;
        }

        public double getFoldChange() {
            return foldChange;
        }

        /**
         * Colour stops keyed by fold change: the neutral colour spans -1 to +1 and the full
         * colours are reached at plus or minus HIGH_FOLD_CHANGE.
         */
        public static Map<Double, Color> getColorMap() {
            Map<Double, Color> heatMap = new HashMap<Double, Color>();
            heatMap.put(-HIGH_FOLD_CHANGE, ExpressionColors.DOWN_REGULATED_COLOR);
            heatMap.put(-1.0, ExpressionColors.NEUTRAL_COLOR);
            heatMap.put(+1.0, ExpressionColors.NEUTRAL_COLOR);
            heatMap.put(+HIGH_FOLD_CHANGE, ExpressionColors.UP_REGULATED_COLOR);
            return heatMap;
        }

        public static final double HIGH_FOLD_CHANGE = 5;
    }

    public static class SampleData {


        public SampleData(double size, double weight, double average, String name, List<SequenceAnnotationQualifier> qualifiers) {
            this.size = size;
            this.weight = weight;
            this.average = average;
            this.name = name;
            // The list is copied, so later changes to the caller's list do not reach this sample.
            this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers);
        }

        public double getSize() {
            return size;
        }

        public double getWeight() {
            return weight;
        }

        public double getAverage() {
            return average;
        }

        private final double size;
        private final double weight;
        private final double average;

        public String getName() {
            return name;
        }

        private String name;
        private List<SequenceAnnotationQualifier> qualifiers;

        public List<SequenceAnnotationQualifier> getQualifiers() {
            return qualifiers;
        }

        /**
         * The first qualifier with a matching name wins, and an empty string is returned when no
         * qualifier matches.
         */
        public String getQualifierValue(String qualifierName) {
            for (SequenceAnnotationQualifier qualifier : qualifiers) {
                if (qualifier.getName().equals(qualifierName)) {
                    return qualifier.getValue();
                }
            }
            return "";
        }
    }

    public static FoldChangeResult compare(double sample1Expression, ExpressionStatistics.SampleData sample1Data, double sample2Expression, ExpressionStatistics.SampleData sample2Data) {
        // Uses the size ratio sample2/sample1 as the scaling factor for compare.
        return compare(sample1Expression, sample1Data, sample2Expression, sample2Data, sample2Data.size / sample1Data.size);
    }

    public static FoldChangeResult compareByAverage(double sample1Expression, SampleData sample1Data, double sample2Expression, SampleData sample2Data) {
        // Uses the ratio of the sample averages as the scaling factor instead of the sizes.
        return compare(sample1Expression, sample1Data, sample2Expression, sample2Data, sample2Data.average / sample1Data.average);
    }

    /**
     * Example: sizes 100 and 400, equal weights, and counts 10 and 40 give a factor of 4 and a
     * root of 2. The adjusted values are 20 and 20, the mean is 20, and the expected counts are 10
     * and 40. Both probabilities are 0.1 and the fold is 1.
     */
    public static FoldChangeResult compare(double sample1Expression, SampleData sample1Data, double sample2Expression, SampleData sample2Data, double undercounth) {
        int count2;
        int count1;
        double weightA = sample1Data.weight / (sample1Data.weight + sample2Data.weight);
        double weightB = 1 - weightA;
        // Multiplying A and dividing B by the square root moves both counts to a common midpoint
        // scale.
        final double hSquared = Math.sqrt(undercounth);

        //calculating adjustment to make sample A's probability in B

        double adjustedA = sample1Expression * hSquared;
        double adjustedB = sample2Expression / hSquared;
        double expressionMean = weightA * adjustedA + weightB * adjustedB;

        // Maps the pooled mean back to each sample's own scale, giving the count expected in it if
        // the samples did not differ.
        double expressionInA = expressionMean / hSquared;
        double expressionInB = expressionMean * hSquared;
        // Sizes are rounded up to whole trial counts for the binomial.
        count1 = (int) Math.ceil(sample1Data.size);
        count2 = (int) Math.ceil(sample2Data.size);
        double probInA = expressionInA / count1;
        double probInB = expressionInB / count2;
        // Neither expected probability may exceed the larger observed per-size rate.
        double maxProb = Math.max(sample1Expression / sample1Data.size, sample2Expression / sample2Data.size);
        //diminish the probChange in the side that is really big compared with the adjustment size
        if (probInA > maxProb) {
            probInA = maxProb;
        }
        if (probInB > maxProb) {
            probInB = maxProb;
        }

        // Each sample gets its own tail probability. Their product is the p-value.
        BigDecimal pA = cumulativeProbability(probInA, count1, sample1Expression);
        BigDecimal pB = cumulativeProbability(probInB, count2, sample2Expression);
        final BigDecimal pValue = multiply(pA, pB);
        // The fold is computed from the adjusted counts, so it is already corrected for the size
        // ratio.
        return new FoldChangeResult(pValue, adjustedA, adjustedB);
    }

    /**
     * Takes the tail on the side of the observed count. With p*n = 10, a count of 3 gives P(X <=
     * 3), and a count of 15 gives 1 - P(X <= 14), which is P(X >= 15).
     */
    private static BigDecimal cumulativeProbability(double probInA, int count1, double numInSampleA) {
        BigDecimal p;
        if (numInSampleA <= probInA * count1) {
            p = binomialProbability(probInA, count1, 0, (int) Math.ceil(numInSampleA));
        } else {
            p = subtract(BigDecimal.ONE, binomialProbability(probInA, count1, 0, (int) Math.floor(numInSampleA - 1)));
        }
        // A tail outside [0, 1] throws IllegalStateException instead of being passed on.
        if (p.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalStateException();
        }
        if (p.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalStateException();
        }
        // Doubling turns the one-sided tail into a two-sided one.
        final BigDecimal twiceProbA = twiceCapped(p);
        return twiceProbA;
    }

    private static final BigDecimal ONE_DECIMAL = BigDecimal.valueOf(1.0);
    private static final BigDecimal TOLERANCE_LIMIT = BigDecimal.valueOf(1.000001);
    /**
     * Sums C(total,k) p^k (1-p)^(total-k) for k from countMin to countMax. When countMax is
     * negative the loop is skipped and zero is returned.
     */
    public static BigDecimal binomialProbability(double p, final int total, final int countMin, final int countMax) {

        BigDecimal prob = BigDecimal.ZERO;
        // At p = 0 or p = 1 all the mass sits on 0 or on total, so the answer is decided by the
        // range bounds alone.
        if (p == 0) {
            return countMin == 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (p == 1) {
            return countMax == total ? BigDecimal.ONE : BigDecimal.ZERO;
        }

        // Starts from the k = 0 term, (1-p)^total.
        BigDecimal probForCurrentCount = BigDecimal.valueOf(1 - p).pow(total, MATH_CONTEXT);

        final BigDecimal denominator = BigDecimal.valueOf(1 - p);
        final BigDecimal probabilityAdjustmentPerCount =
                divide(BigDecimal.valueOf(p), denominator);

        // Every term is built from the one before it by multiplying by (total-k+1)/k and by
        // p/(1-p), so no factorials are needed. Terms past total become zero.
        for (int k = 0; k <= countMax; k++) {
            if (k > 0) {
                probForCurrentCount =
                        multiply(
                                divide(
                                        multiply(
                                                probForCurrentCount,
                                                BigDecimal.valueOf(total - k + 1)),
                                        BigDecimal.valueOf(k)
                                ),
                                probabilityAdjustmentPerCount
                        );
            }

            if (k >= countMin) {
                prob = add(prob, probForCurrentCount);
                // Rounding can push the sum to 1 or above. Up to 1.000001 it is clamped to exactly
                // one. Past that it throws with the inputs, unless strict checking is disabled.
                if (prob.compareTo(ONE_DECIMAL) >= 0) {
                    //test that it is actually near 1.0, then return 1.
                    if(DebugSettings.isStrictCheckingDisabled() || prob.compareTo(TOLERANCE_LIMIT) <= 0) {
                        return BigDecimal.ONE;
                    }else {
                        throw new IllegalStateException("For " + p +
                            " total=" + total +
                            " countMin=" + countMin +
                            " k=" + k +
                            " countMax=" + countMax +
                            " got " + prob +
                            " probabilityForCurrentCount=" + probForCurrentCount +
                            " probabilityAdjustmentPerCount=" + probabilityAdjustmentPerCount
                        );
                    }
                }
            }
        }

        return prob;
    }

    private static BigDecimal twiceCapped(BigDecimal singleCount) {
        final BigDecimal bigDecimal = multiply(singleCount, BigDecimal.valueOf(2));
        if (bigDecimal.compareTo(BigDecimal.ONE) > 0) {
            return BigDecimal.ONE;
        }
        return bigDecimal;

    }

    /**
     * All BigDecimal operations here keep 100 significant digits with half-even rounding.
     */
    private static final MathContext MATH_CONTEXT = new MathContext(100, RoundingMode.HALF_EVEN);

    /**
     * These helpers compare by reference with the ZERO and ONE constants and return an operand
     * unchanged, skipping the MathContext, only when that exact instance is passed.
     */
    private static BigDecimal multiply(BigDecimal left, BigDecimal right) {
        if(left == BigDecimal.ZERO || right == BigDecimal.ZERO) {
            return BigDecimal.ZERO;
        }
        if(left == BigDecimal.ONE) {
            return right;
        }
        if(right == BigDecimal.ONE) {
            return left;
        }else {
            return left.multiply(right, MATH_CONTEXT);
        }
    }

    private static BigDecimal divide(BigDecimal left, BigDecimal right) {
        if(right == BigDecimal.ONE) {
            return left;
        }
        return left.divide(right, MATH_CONTEXT);
    }

    private static BigDecimal add(BigDecimal left, BigDecimal right) {
        if(left == BigDecimal.ZERO) {
            return right;
        }
        if(right == BigDecimal.ZERO) {
            return left;
        }

        return left.add(right, MATH_CONTEXT);
    }

    private static BigDecimal subtract(BigDecimal left, BigDecimal right) {
        if(right == BigDecimal.ZERO) {
            return left;
        }
        return left.subtract(right, MATH_CONTEXT);
    }

}
