/*
 * Computes how likely results at least as extreme as the observed ones would be if sequencing
 * errors alone produced them, from phred scores of occurrences (e1) and non-occurrences (e0).
 * computeResult takes one of two paths. The exact path groups equal scores into ProbabilityTerm
 * binomial tables and uses sumRecursive, with pruning, to add up the probability of every outcome
 * whose error-probability product is no larger than that of the observed occurrences. The
 * approximate path builds an OccurrenceResult from the mean occurrence phred. BigDecimal
 * arithmetic goes through multiply, divide and add at 34 digits, and phred values and binomial
 * rows are cached in static arrays filled at class load.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.BinomialDistribution;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

public class ExactProbabilities {
    // Given a list of e values, proceed as follows:
    // For each entry in the list, compute its phred probability. Sort these probabilities in order to create the list Es = e0, ..., en
    // Consolidate this list into the sorted list of absolute risks and multiplicities p0 : c0, ..., pk : ck
    public static String formatProbability(BigDecimal probability) {
        // Exactly one and exactly zero get fixed strings. Anything else keeps two significant
        // digits, rounding halves up, so 0.012345 becomes 0.012 and a tiny value can print in
        // exponent form such as 1.2E-10.
        if (probability.compareTo(BigDecimal.ONE) == 0) {
            return "1.0";
        }
        if (probability.compareTo(BigDecimal.ZERO) == 0) {
            return "0.0";
        }
        return probability.round(new MathContext(2, RoundingMode.HALF_UP)).toString();
    }

    /**
     * Integer mean truncated by integer division, e.g. {20, 25} gives 22; an empty array yields 0.
     */
    private static int mean(int[] data) {
        if (data.length == 0) {
            return 0;  // undefined
        }

        int total = 0;
        for (int value : data) {
            total += value;
        }
        return total / data.length;
    }

    /**
     * The exact path records only the occurrence count and leaves non-occurrences at zero. The
     * sample path keeps both counts and leaves the binomial tail for getProbability.
     */
    public static OccurrenceResult computeResult(int[] e1, int[] e0, final ProgressListener progress, boolean exactIfPossible) throws DocumentOperationException.Canceled {
        if (exactIfPossible) {
            return new OccurrenceResult(computeExactProbability(e1, e0, progress), e1.length);
        } else {
            return fromSamples(e1, e0, progress);
        }
    }

    /**
     * The progress listener is not used here; the only work is the constructor's mean and phred
     * lookup.
     */
    public static OccurrenceResult fromSamples(int[] e1, int[] e0, final ProgressListener progress) throws DocumentOperationException.Canceled {
        return new OccurrenceResult(e1, e0);
    }

    /**
     * Works in one of two modes. An exact result holds a BigDecimal probability with
     * occurrenceProbability set to -1 as a marker. An approximate result holds a per-read
     * probability and counts, and getProbability derives and caches a binomial value from them on
     * first call; resample picks its method by the marker.
     */
    public static class OccurrenceResult {
        private BigDecimal probability;
        private double occurrenceProbability;
        private int occurrences;
        private int nonOccurrences;

        public OccurrenceResult(BigDecimal probability, int occurrences) {
            // A null here would make getProbability treat the result as approximate and feed the
            // -1 marker into the binomial call.
            if (probability == null) {
                throw new NullPointerException();
            }
            this.probability = probability;
            this.occurrenceProbability = -1;
            this.occurrences = occurrences;
        }

        public OccurrenceResult(int[] observed, int[] nonObserved) {
            this.occurrences = observed.length;
            this.nonOccurrences = nonObserved.length;

            // With no observed entries occurrenceProbability stays 0, and getProbability returns
            // one without using it.
            if (occurrences > 0) {   // observed
                int ePhred = ExactProbabilities.mean(observed);
                this.occurrenceProbability = ExactProbabilities.phredProbability(ePhred).doubleValue();
            }
        }

        /**
         * Used by resample for approximate results with rescaled counts; probability stays null,
         * so it is recomputed lazily.
         */
        private OccurrenceResult(int occurrences, int nonOccurrences, double occurrenceProbability) {
            this.occurrences = occurrences;
            this.nonOccurrences = nonOccurrences;
            this.occurrenceProbability = occurrenceProbability;
        }

        public BigDecimal getProbability() {
            if (probability == null) {
                // With no occurrences the value is set to one without calling the binomial code;
                // either way it is cached in the field.
                if (occurrences == 0) {
                    probability = BigDecimal.ONE;
                } else {
                    // Passes the per-read probability, the total n = occurrences + nonOccurrences,
                    // and the count range from occurrences up to n.
                    double value = BinomialDistribution.probabilityBetween(occurrenceProbability, occurrences + nonOccurrences, occurrences, occurrences + nonOccurrences);
                    probability = BigDecimal.valueOf(value);
                }
            }
            return probability;
        }

        /**
         * The probability of your results being as bad a the results we got, if sequencing errors alone were causing all of our
         * observations.  It is assumed that both the observed and non-observed counts get reduced by the simple factor
         * a/A, where a is the new count and A is the original count.
         *
         * @param newCount The new observed count.
         * @return An OccurrenceResult with the same probability, descaled to a count of a.
         */
        public OccurrenceResult resample(int newCount) {
            // Only the exact-probability constructor sets -1; approximate results hold a real
            // probability, or 0.
            if (occurrenceProbability == -1) {
                // for exact probability, just raise a ratio to a power
                BigDecimal ratioProbability = powerRatio(getProbability(), newCount, occurrences);
                return new OccurrenceResult(ratioProbability, newCount);
            }
            // for approximate probability, calculate the exact expected number of benign instances from the number of observed instances
            int newExpectedcount = (int) Math.round((double) newCount / occurrences * nonOccurrences);
            return new OccurrenceResult(newCount, newExpectedcount, occurrenceProbability);
        }

        /**
         * Given a probability equal to (1-x)^N, the probability of that outcome being equal to or even worse if the number of observations were divided by some constant
         * is (1-x)^(N/k)
         *
         * @param probability The absolute probability
         * @param A           The new count
         * @param N           The previous count
         * @return As described above.
         */
        public static BigDecimal powerRatio(BigDecimal probability, int A, int N) {
            // Null passes through, and zero stays zero because any positive power of zero is zero.
            if (probability == null) {
                return null;
            }
            if (probability.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            double probabilityAsDouble = probability.doubleValue();
            // Math.pow is used whenever the value survives conversion to double; for example 0.01
            // with A = 1 and N = 2 gives 0.1. Values too small for a double convert to 0 and fall
            // through to the BigDecimal approximation.
            if (probabilityAsDouble > 0) {
                return BigDecimal.valueOf(Math.pow(probabilityAsDouble, (double) A / N));
            }
            // there is no way to compute this power without extreme loss of precision
            if (A < N - A) {
                return approximatePower(probability, A, N);
            } else {
                // return the inverse, which will have higher accuracy
                return probability.divide(approximatePower(probability, N - A, N), ExactProbabilities.mathContext);
            }
        }

        /**
         * A crude approximation method: the leading digit and the decimal exponent of the number are each
         * scaled by the power A/N.
         *
         * @param probability The absolute probability
         * @param A           The new count
         * @param N           The original count
         * @return The probability approximately raised to the power A/N
         */
        private static BigDecimal approximatePower(BigDecimal probability, int A, int N) {
            if (probability.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            double exponent = (double) A / N;
            // leading digit of the unscaled value
            int m_integer = probability.unscaledValue().toString().charAt(0) - '0';
            if (m_integer == 0 && probability.compareTo(BigDecimal.ZERO) != 0) {
                throw new IllegalStateException("for " + probability);
            }
            // precision - scale - 1 is the decimal exponent of the leading digit, and m_exponent
            // is its negation: 3E-400 has precision 1 and scale 400, which gives 400.
            int m_exponent = -(probability.precision() - probability.scale() - 1);

            // Continuing with A = 1 and N = 2, round(sqrt 3) = 2 and the exponent becomes 200,
            // giving 2E-200. Any fractional part of the scaled exponent is dropped.
            int new_m_integer = (int) Math.round(Math.pow(m_integer, exponent));
            double newExponent = m_exponent * exponent;
            // A scaled exponent below one returns 0.1 rather than building a value with scale zero
            // or less.
            if (newExponent < 1) {
                return BigDecimal.valueOf(0.1);
            }
            return BigDecimal.valueOf(new_m_integer, (int) newExponent);
        }


        @Override
        public String toString() {
            return getProbability() + ", occurrenceProbability=" + occurrenceProbability + ", occurrences=" + occurrences + ", nonOccurrences=" + nonOccurrences + '}';
        }
    }

    /**
     * Two-sided test at p = 0.5: the count is folded onto the smaller side and the lower range is
     * doubled. For example, 10 trials with 8 hits folds to 2 and returns twice
     * probabilityBetween(0.5, 10, 0, 2).
     */
    public static BigDecimal binomialHalfProbability(int numberOfTrials, int numberOfTimesItHappened) {
        if (numberOfTimesItHappened < 0 || numberOfTimesItHappened > numberOfTrials) {
            throw new IllegalArgumentException("numberOfTrials=" + numberOfTrials + " numberOfTimesItHappened=" + numberOfTimesItHappened);
        }
        if (numberOfTimesItHappened > numberOfTrials / 2) {
            numberOfTimesItHappened = numberOfTrials - numberOfTimesItHappened;
        }
        // An even trial count split exactly in half returns one directly.
        if (numberOfTrials % 2 == 0 && numberOfTimesItHappened == numberOfTrials / 2) {
            return BigDecimal.ONE;
        }
        return BigDecimal.valueOf(BinomialDistribution.probabilityBetween(0.5, numberOfTrials, 0, numberOfTimesItHappened)).multiply(BigDecimal.valueOf(2));
    }

    public static BigDecimal binomialTwoSidedProbability(int numberOfTrials, int numberOfTimesItHappened, double probabilityOfHappening) {
        if (numberOfTimesItHappened < 0 || numberOfTimesItHappened > numberOfTrials) {
            throw new IllegalArgumentException("numberOfTrials=" + numberOfTrials + " numberOfTimesItHappened=" + numberOfTimesItHappened);
        }
        if (probabilityOfHappening < 0 || probabilityOfHappening > 1) {
            throw new IllegalArgumentException("probabilityOfHappening=" + probabilityOfHappening);
        }
        // A count above the expected n·p is mirrored by swapping p for 1-p and k for n-k. For
        // example, 10 trials with p = 0.2 and 5 hits become p = 0.8 with 5 hits; the doubled
        // result is capped at one.
        if ((double) numberOfTimesItHappened > (double) numberOfTrials * probabilityOfHappening) {
            probabilityOfHappening = 1 - probabilityOfHappening;
            numberOfTimesItHappened = numberOfTrials - numberOfTimesItHappened;
        }
        BigDecimal probability = BigDecimal.valueOf(BinomialDistribution.probabilityBetween(probabilityOfHappening, numberOfTrials, 0, numberOfTimesItHappened)).multiply(BigDecimal.valueOf(2));
        if (probability.compareTo(BigDecimal.ONE) > 0) {
            probability = BigDecimal.ONE;
        }
        return probability;
    }

    /**
     * Computes the exact probability for the phred scores of the occurrences (e1) and non-occurrences (e0).
     */
    public static BigDecimal computeExactProbability(int[] e1, int[] e0, final ProgressListener progress) throws DocumentOperationException.Canceled {
        // r0 is the product of the error probabilities of the observed occurrences, and it becomes
        // the threshold an outcome must not exceed to be counted. With no occurrences r0 is ONE,
        // so computeTailSum returns one.
        BigDecimal r0 = productOfTerms(e1);
        int[] e = new int[e1.length + e0.length];
        // No scores at all return one; this check runs after r0 is computed but before e[0] is
        // read.
        if (e.length == 0) {
            return BigDecimal.ONE;
        }
        System.arraycopy(e1, 0, e, 0, e1.length);
        System.arraycopy(e0, 0, e, e1.length, e0.length);
        // [0, 1, 2, 3, 3, 5] -> [0 : 1, 1 : 1, 2 : 1, 3 : 2, 5 : 1]
        // Accumulate
        Arrays.sort(e);
        List<ProbabilityTerm> terms = new ArrayList<ProbabilityTerm>();
        // Run-length grouping over the sorted scores: each change of value closes a term with the
        // length of the run just ended, and the final run is added after the loop.
        int accumulationIndex = 0;
        int accumulation = e[accumulationIndex];
        for (int i = 1; i < e.length; i++) {
            if (e[i] != accumulation) {
                BigDecimal value = phredProbability(accumulation);
                terms.add(new ProbabilityTerm(value, i - accumulationIndex));
                accumulation = e[i];
                accumulationIndex = i;
            }
        }
        terms.add(new ProbabilityTerm(phredProbability(accumulation), (e.length - accumulationIndex)));

        Comparator<ProbabilityTerm> comparator = new Comparator<ProbabilityTerm>() {
            public int compare(ProbabilityTerm o1, ProbabilityTerm o2) {
                return o1.probability.compareTo(o2.probability);
            }
        };
        // Ascending phred scores give descending probabilities, so this re-sort orders the terms
        // from smallest to largest probability, the order that both the quotient loop and
        // sumRecursive rely on.
        GeneralUtilities.sort(terms, comparator);

        // scale r0 by a tiny bit to avoid roundoff error
        BigDecimal limit = multiply(r0, new BigDecimal(1.000000000001));
        BigDecimal last = limit;

        // Walking from the largest-probability term down, quotients[j] becomes limit divided by
        // p^j and by the full power p^n of every later term. That full-power product is the
        // smallest the later terms can give, and a zero power gives a zero quotient instead of
        // dividing by zero.
        for (int i = terms.size() - 1; i >= 0; i--) {
            ProbabilityTerm term = terms.get(i);
            for (int j = 0; j <= term.n; j++) {
                term.quotients[j] = term.powers[j].signum() == 0 ? BigDecimal.ZERO : divide(last, term.powers[j]);
            }
            last = term.quotients[term.n];
        }

        return computeTailSum(terms, limit, progress);
    }

    private static BigDecimal productOfTerms(int[] data) {
        if (data.length == 0) {
            return BigDecimal.ONE;
        }
        BigDecimal result = phredProbability(data[0]);
        for (int i = 1; i < data.length; i++) {
            result = multiply(result, phredProbability(data[i]));
        }
        return result;
    }

    /**
     * Declared above the static block, and static initialisers run in textual order, so this is
     * set before the caches are filled.
     */
    private static final MathContext mathContext = MathContext.DECIMAL128; // 34 significant digits

    private static BigDecimal computePhredProbability(int phred) {
        // Computes 10^(-phred/10), so phred 20 gives 0.01. The double result is converted at 34
        // digits, so a value such as phred 10 carries the binary rounding of 0.1.
        double value = Math.pow(10, -(phred / 10.0));
        return new BigDecimal(value, mathContext);
    }

    public static BigDecimal phredProbability(int phred) {
        // Scores 0 to 99 come from the cache; negative or larger scores are computed on every
        // call.
        if (phred >= 0 && phred < phredCache.length) {
            return phredCache[phred];
        }
        return computePhredProbability(phred);
    }

    private static BigDecimal[] phredCache = new BigDecimal[100];
    /**
     * Rows 1 to 199 are prefilled, index 0 stays null, and binomialRow computes other rows on
     * demand.
     */
    private static BigDecimal[][] coefficientRows = new BigDecimal[200][];

    static {
        for (int i = 0; i < phredCache.length; i++) {
            phredCache[i] = computePhredProbability(i);
        }
        for (int i = 1; i < coefficientRows.length; i++) {
            coefficientRows[i] = computeBinomialRow(i);
        }
    }

    private static BigDecimal computeTailSum(List<ProbabilityTerm> terms, BigDecimal limitPr, ProgressListener progress) throws DocumentOperationException.Canceled {
        ProbabilityTerm[] x = terms.toArray(new ProbabilityTerm[terms.size()]);
        // Every outcome's product is at most one, so a threshold of one or more counts everything
        // and returns one without recursion.
        if (BigDecimal.ONE.compareTo(limitPr) <= 0) {
            return BigDecimal.ONE;
        }
        // Starts at the first term with an empty product of one.
        return sumRecursive(new CalculationState(x, progress), 0, limitPr, BigDecimal.ONE);
    }

    /**
     * Shared by the whole recursion: it holds the terms, the count currently chosen at each level,
     * and a countdown so progress is computed only once every REPORT_INTERVAL calls.
     */
    private static class CalculationState {
        ProbabilityTerm[] terms;
        int[] indices;
        ProgressListener progressListener;
        int callsUntilReport = REPORT_INTERVAL;
        private static final int REPORT_INTERVAL = 1000;

        private CalculationState(ProbabilityTerm[] terms, ProgressListener progressListener) {
            this.terms = terms;
            this.indices = new int[terms.length];
            this.progressListener = progressListener;
        }

        public void recordIndex(int term, int indexWithinTerm) throws DocumentOperationException.Canceled {
            indices[term] = indexWithinTerm;
            this.callsUntilReport--;
            if (callsUntilReport == 0) {
                callsUntilReport = REPORT_INTERVAL;
                // The chosen counts of levels 0 to term are read as a mixed-radix fraction, each
                // level having n + 1 choices. With two terms of n = 1, indices 1,0 give 0.5 and
                // indices 1,1 give 0.75.
                double totalCompletedFraction = 0;
                double termSize = 1;
                for (int t = 0; t <= term; t++) {
                    int numberOfValuesInTerm = terms[t].n + 1;
                    totalCompletedFraction += indices[t] * termSize / numberOfValuesInTerm;
                    termSize /= numberOfValuesInTerm;
                }
                // A true return from the listener is thrown as Canceled, which unwinds every
                // recursion level.
                if (progressListener.setProgress(totalCompletedFraction)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
    }

    /**
     * Returns the probability, weighted by the binomial tables of this level and all later ones,
     * that parentProduct times the chosen powers ends at or below threshold. Each p is at most
     * one, so the product only shrinks as a count rises or a level is added.
     */
    private static BigDecimal sumRecursive(CalculationState state, int level, BigDecimal threshold, BigDecimal parentProduct) throws DocumentOperationException.Canceled {
        // Past the last term the product is still above threshold, so this branch contributes
        // nothing.
        if (level == state.terms.length) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = BigDecimal.ZERO;
        ProbabilityTerm term = state.terms[level];
        boolean first = true;
        for (int i = 0; i <= term.n; i++) {
            // The first count is always tried; after that, a count is skipped when its quotient
            // shows no choice at later levels could bring the product down to threshold.
            if (first || term.quotients[i].compareTo(parentProduct) >= 0) {
                first = false;
                state.recordIndex(level, i);
                BigDecimal current = multiply(term.powers[i], parentProduct);
                // Once the product is at or below threshold, this count and every larger one
                // qualify whatever later levels pick. Those later weights sum to one, so
                // tailSums[i] adds them all and the loop stops.
                if (current.compareTo(threshold) <= 0) {
                    return add(result, term.tailSums[i]);
                } else {
                    // Otherwise the later levels are summed and weighted by the probability of
                    // exactly i events at this level.
                    BigDecimal sumUpToK = add(result, multiply(sumRecursive(state, level + 1, threshold, current), term.weights[i]));
                    result = sumUpToK;
                }
            }
        }
        return result;
    }

    /**
     * One distinct error probability p shared by n reads: powers hold p^i, weights hold
     * C(n,i)·p^i·(1-p)^(n-i), and tailSums hold the weights summed from i to n. For p = 0.1 and n
     * = 2 the weights are 0.81, 0.18 and 0.01, and the tail sums are 1.00, 0.19 and 0.01.
     * quotients are filled afterwards by computeExactProbability.
     */
    private static class ProbabilityTerm {

        private final BigDecimal probability;
        private int n;
        private BigDecimal[] powers;
        private BigDecimal[] weights;
        private BigDecimal[] tailSums;
        private BigDecimal[] quotients;

        private ProbabilityTerm(BigDecimal probability, int n) {
            this.probability = probability;
            this.n = n;
            BigDecimal Q = BigDecimal.ONE.subtract(probability);
            BigDecimal[] powers = powerArray(probability, n);
            BigDecimal[] inversePowers = powerArray(Q, n);
            BigDecimal[] binomialRow = binomialRow(n);
            this.powers = powers;
            weights = new BigDecimal[n + 1];
            tailSums = new BigDecimal[n + 1];
            quotients = new BigDecimal[n + 1];
            for (int i = 0; i <= n; i++) {
                BigDecimal weight = multiply(multiply(powers[i], inversePowers[n - i]), binomialRow[i]);
                weights[i] = weight;
            }
            BigDecimal accumulator = BigDecimal.ZERO;
            // Accumulates from the top index down so that each entry includes all larger counts.
            for (int i = n; i >= 0; i--) {
                accumulator = add(accumulator, weights[i]);
                tailSums[i] = accumulator;
            }
        }

        @Override
        public String toString() {
            return this.probability.toString() + " : " + n;
        }
    }

    private static BigDecimal[] powerArray(BigDecimal p, int n) {
        // p is rounded to 34 digits first, and x[0] is the ONE constant, which multiply treats as
        // the identity.
        p = p.round(mathContext);
        BigDecimal[] x = new BigDecimal[n + 1];
        BigDecimal power = BigDecimal.ONE;
        x[0] = power;
        for (int i = 1; i < n + 1; i++) {
            power = multiply(power, p);
            x[i] = power;
        }
        return x;
    }

    private static BigDecimal[] binomialRow(int n) {
        // Cached rows cover n from 1 to 199; any other n is computed on each call.
        if (n >= 1 && n < coefficientRows.length) {
            return coefficientRows[n];
        }
        return computeBinomialRow(n);
    }

    private static BigDecimal[] computeBinomialRow(int n) {
        BigDecimal[] result = new BigDecimal[n + 1];
        BigDecimal previous = BigDecimal.ONE;
        result[0] = BigDecimal.ONE;
        // The first half uses C(n,k) = C(n,k-1)·(n-k+1)/k, with previous carrying C(n,k-1), and
        // the second half is mirrored; n = 4 gives 1, 4, 6, then copies 4 and 1.
        for (int k = 1; k < n + 1; k++) {
            if (k > n - k) {
                result[k] = result[n - k];
            } else {
                BigDecimal numerator = multiply(previous, BigDecimal.valueOf(n - k + 1));
                BigDecimal value = divide(numerator, BigDecimal.valueOf(k));
                result[k] = value;
                previous = value;
            }
        }
        assert result[n].equals(BigDecimal.ONE);
        return result;
    }

    /**
     * These shortcuts compare by reference, so only the ZERO and ONE constants skip the
     * arithmetic; any other BigDecimal equal to zero or one is multiplied normally at 34 digits.
     */
    private static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        if (a == BigDecimal.ZERO || b == BigDecimal.ZERO) {
            return BigDecimal.ZERO;
        }
        if (a == BigDecimal.ONE) {
            return b;
        }
        if (b == BigDecimal.ONE) {
            return a;
        }
        return a.multiply(b, mathContext);
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        // Same reference check: only the ONE constant as divisor returns a unchanged.
        if (b == BigDecimal.ONE) {
            return a;
        }
        return a.divide(b, mathContext);
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // A ZERO constant operand returns the other operand itself; otherwise the sum is rounded
        // to 34 digits.
        if (a == BigDecimal.ZERO) {
            return b;
        }
        if (b == BigDecimal.ZERO) {
            return a;
        }
        return a.add(b, mathContext);
    }
}
