/*
 * Computes binomial tail probabilities with BigDecimal arithmetic at DECIMAL128 precision. Integer
 * ratings in tenths become scales 10^(-r/10). calculateExactProbability merges both rating arrays
 * into groups of equal scale, and each group is a binomial over its count. It then sums, by a
 * pruned depth-first search over how many members of each group are chosen, the probability that
 * the product of the chosen scales is at most the product of the first array's scales. A
 * SearchState carries the chosen indices and reports progress, and cancellation surfaces as
 * DocumentOperationException.Canceled. The arithmetic helpers skip work when an operand is the
 * ZERO or ONE constant itself.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class BinomialProbabilities {

    /**
     * DECIMAL128 keeps 34 significant digits with HALF_EVEN rounding; every rounded multiply,
     * divide and add here uses it.
     */
    private static final MathContext mathContext = MathContext.DECIMAL128;

    public static String formatProbability(BigDecimal probability) {
        // equals also compares scale, so only a one with scale zero takes this branch. Any other
        // value is rounded to two significant digits, e.g. 0.012345 gives "0.012".
        if(probability.equals(BigDecimal.ONE)) {
            return "1.0";
        } else {
            return probability.round(new MathContext(2, RoundingMode.HALF_UP)).toString();
        }
    }

    /**
     * Replaces every entry with the integer mean, truncated toward zero, e.g. {3,4,6} sums to 13
     * and gives {4,4,4}. Arrays of length zero or one are returned as the same array.
     */
    private static int[] fillWithMean(int[] vals){
        if(vals.length <= 1) {
            return vals;
        }
        int sum = 0;

        for(int val : vals) {
            sum += val;
        }
        int mean = sum / vals.length;
        int[] meanVals = new int[vals.length];
        Arrays.fill(meanVals, mean);
        return meanVals;
    }

    public static BigDecimal calculateProbability(int[] ratings1, int[] ratings2, ProgressListener progress)
            throws DocumentOperationException.Canceled {

        // An empty first array gives certainty without looking at the second one. Otherwise both
        // arrays are flattened to their means before the exact search.
        if(ratings1.length == 0) {
            return BigDecimal.ONE;
        }

        int[] newRatings1 = fillWithMean(ratings1);
        int[] newRatings2 = fillWithMean(ratings2);

        return calculateExactProbability(newRatings1, newRatings2, progress);
    }

    /**
     * Both caches are filled once in the static block and shared by all calls, so their arrays
     * must never be modified.
     */
    private static BigDecimal[] scaleCache;
    private static BigDecimal[][] coefficientCache;
    static {
        // Index i holds 10^(-i/10), so 0 maps to 1 and 20 to 0.01.
        scaleCache = new BigDecimal[100];
        for (int i = 0; i < scaleCache.length; i++) {
            scaleCache[i] = scaleFromTenths(i);
        }

        // Row n of Pascal's triangle for n from 1 to 199. Slot 0 stays null, which is why
        // coefficientRow sends n below 1 to direct computation.
        coefficientCache = new BigDecimal[200][];
        for (int i = 1; i < coefficientCache.length; i++) {
            coefficientCache[i] = binomialCoefficients(i);
        }
    }

    public static BigDecimal halfBinomialPValue(int numberOfTrials, int numberOfTimesItHappened) {
        if(numberOfTimesItHappened < 0 || numberOfTimesItHappened > numberOfTrials) {
            throw new IllegalArgumentException("numberOfTrials=" + numberOfTrials +
                    " numberOfTimesItHappened=" + numberOfTimesItHappened);
        }
        // Folds k onto the smaller tail, so with n=10 a count of 8 becomes 2.
        if(numberOfTimesItHappened > numberOfTrials / 2) {
            numberOfTimesItHappened = numberOfTrials - numberOfTimesItHappened;
        }

        // An even n with k at exactly n/2 means each tail holds at least half, and one is
        // returned.
        if(numberOfTrials % 2 == 0 && numberOfTimesItHappened == numberOfTrials / 2) {
            return BigDecimal.ONE;
        }

        BigDecimal p = BigDecimal.valueOf(0.5);
        BigDecimal[] powers = powersUpTo(p, numberOfTrials);
        BigDecimal[] coefficients = binomialCoefficients(numberOfTrials);
        BigDecimal pUnder = BigDecimal.ZERO;
        // With p = 0.5 every term shares the factor 0.5^n, so only the coefficients are summed.
        // For n=4 and k=1, (1+4)·0.0625·2 = 0.625.
        for(int i = 0; i <= numberOfTimesItHappened; i++) {
            pUnder = addValues(pUnder, coefficients[i]);
        }
        BigDecimal powersOfP = powers[numberOfTrials];
        // The doubling is exact, with no MathContext. An odd n with k=(n-1)/2 yields exactly one.
        return multiplyValues(pUnder, powersOfP).multiply(BigDecimal.valueOf(2));
    }

    public static BigDecimal binomialPValue(int numberOfTrials, int numberOfTimesItHappened, double probabilityOfHappening) {
        if(numberOfTimesItHappened < 0 || numberOfTimesItHappened > numberOfTrials) {
            throw new IllegalArgumentException("numberOfTrials=" + numberOfTrials + " numberOfTimesItHappened=" + numberOfTimesItHappened);
        }
        if(probabilityOfHappening < 0 || probabilityOfHappening > 1) {
            throw new IllegalArgumentException("probabilityOfHappening=" + probabilityOfHappening);
        }
        // If the count is above its expectation n·p, the roles of success and failure swap so the
        // lower tail is always summed. n=10, k=8, p=0.5 becomes k=2, giving (1+10+45)/1024·2 =
        // 0.109375.
        double thingThatDidntHappen = numberOfTrials * probabilityOfHappening;
        if(numberOfTimesItHappened > thingThatDidntHappen) {
            probabilityOfHappening = 1-probabilityOfHappening;
            numberOfTimesItHappened = numberOfTrials - numberOfTimesItHappened;
        }

        BigDecimal p = BigDecimal.valueOf(probabilityOfHappening);
        BigDecimal q = BigDecimal.valueOf(1-probabilityOfHappening);
        BigDecimal[] powersOfP = powersUpTo(p, numberOfTrials);
        BigDecimal[] powersOfQ = powersUpTo(q, numberOfTrials);
        BigDecimal[] coefficients = binomialCoefficients(numberOfTrials);
        BigDecimal pUnder = BigDecimal.ZERO;
        for(int i = 0; i <= numberOfTimesItHappened; i++) {
            BigDecimal pForTerm = multiplyValues(multiplyValues(coefficients[i], powersOfP[i]), powersOfQ[numberOfTrials - i]);
            pUnder = addValues(pUnder, pForTerm);
        }
        // The doubled one-sided tail is capped at one.
        BigDecimal p2 = pUnder.multiply(BigDecimal.valueOf(2));
        return p2.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : p2;
    }

    /**
     * @throws DocumentOperationException.Canceled if the progress listener reports cancellation
     */
    public static BigDecimal calculateExactProbability(int[] ratings1, int[] ratings2, ProgressListener progress)
            throws DocumentOperationException.Canceled {

        // The threshold is the product of the first array's scales. It is computed before the
        // length check, so two empty arrays still return one.
        BigDecimal pAtLeastAsGoodAsFirstMatch = productOfScales(ratings1);
        int[] ratings = new int[ratings1.length + ratings2.length];
        if(ratings.length == 0) {
            return BigDecimal.ONE;
        }
        System.arraycopy(ratings1, 0, ratings, 0, ratings1.length);
        System.arraycopy(ratings2, 0, ratings, ratings1.length, ratings2.length);

        // Sorting places equal ratings next to each other, so one pass counts each run into a
        // ValueGroup.
        Arrays.sort(ratings);
        List<ValueGroup> groups = new ArrayList<ValueGroup>();
        int count = 1;
        int previous = ratings[0];
        for(int i = 1; i < ratings.length; i++) {
            int currentSum = ratings[i];
            if(currentSum != previous) {
                ValueGroup intermediateResult = new ValueGroup(getScale(previous), count);
                groups.add(intermediateResult);
                previous = currentSum;
                count = 1;
            } else {
                count++;
            }
        }
        // The last run is never closed inside the loop and is added here.
        groups.add(new ValueGroup(getScale(previous), count));

        // Sorting by ascending scale puts the highest rating, with the smallest scale, at search
        // level zero.
        GeneralUtilities.sort(groups, (o1, o2) -> o1.value.compareTo(o2.value));

        // The threshold is raised by a factor just above one, and the search compares products
        // against it.
        BigDecimal restOfIgnored = multiplyValues(pAtLeastAsGoodAsFirstMatch, new BigDecimal(1.000000000001));
        BigDecimal pAccumulatedLeft = restOfIgnored;
        // Walking from the last level backward, ratios[i] becomes the threshold divided by value^i
        // and by the full powers of every later group. restOfIgnored then carries the division by
        // this group's full power to the previous level. A zero power gets ratio zero so the
        // division cannot fail.
        for(int i = groups.size()-1; i >= 0; i--) {
            ValueGroup group = groups.get(i);
            for (int i1 = 0; i1 <= group.count; i1++) {
                if(group.powers[i1].signum() == 0) {
                    group.ratios[i1] = BigDecimal.ZERO;
                } else {
                    group.ratios[i1] = divideValues(restOfIgnored, group.powers[i1]);
                }
            }
            restOfIgnored = group.ratios[group.count];
        }
        return computeTailProbability(groups, pAccumulatedLeft, progress);
    }

    /**
     * Multiplies the scales of all ratings, and returns one for an empty array.
     */
    private static BigDecimal productOfScales(int[] scale){
        if(scale.length == 0) {
            return BigDecimal.ONE;
        }
        BigDecimal product = getScale(scale[0]);
        for (int i = 1; i < scale.length; i++) {
            BigDecimal bigDecimal = getScale(scale[i]);
            product = multiplyValues(product, bigDecimal);
        }
        return product;
    }

    private static BigDecimal scaleFromTenths(int tenths) {
        return new BigDecimal(Math.pow(10, -(tenths/10.0)), mathContext);
    }

    /**
     * Tenths from 0 to 99 come from the cache. Negative or larger values are computed on each
     * call.
     */
    public static BigDecimal getScale(int tenths) {
        if(tenths >= 0 && tenths < scaleCache.length) {
            return scaleCache[tenths];
        }
        return scaleFromTenths(tenths);
    }

    /**
     * @throws DocumentOperationException.Canceled if the progress listener reports cancellation
     */
    private static BigDecimal computeTailProbability(List<ValueGroup> groups, BigDecimal pAccumulatedLeft, ProgressListener progress)
            throws DocumentOperationException.Canceled {
        ValueGroup[] groitable1 = groups.toArray(new ValueGroup[groups.size()]);
        // When the threshold is at least one, one is returned without searching.
        if(BigDecimal.ONE.compareTo(pAccumulatedLeft) <= 0) {
            return BigDecimal.ONE;
        }

        return accumulateProbability(new SearchState(groitable1, progress), 0, pAccumulatedLeft, BigDecimal.ONE);
    }

    /**
     * Holds the chosen count per level and throttles progress reports. listener is called only on
     * every thousandth choice, so it must be non-null once a search reaches that many.
     */
    private static class SearchState {
        ValueGroup[] groups;
        int[] indices;
        ProgressListener listener;

        private static final int UPDATE_INTERVAL = 1000;
        int updateCountdown = UPDATE_INTERVAL;

        private SearchState(ValueGroup[] groitable, ProgressListener listener) {
            this.groups = groitable;
            this.indices = new int[groitable.length];
            this.listener = listener;
        }

        public void recordChoice(int level, int index) throws DocumentOperationException.Canceled {
            indices[level] = index;
            updateCountdown--;
            if(updateCountdown == 0) {
                updateCountdown = UPDATE_INTERVAL;
                double progress = 0;

                // Reads the indices as a mixed-radix fraction with radix count+1 per level. Counts
                // 3 and 1 with indices {2,1} give 2/4 + (1/4)(1/2) = 0.625.
                double scale = 1;
                for (int i = 0; i <= level; i++) {
                    int count = groups[i].count + 1;
                    progress += scale * indices[i] / count;
                    scale /= count;
                }

                // A true result from setProgress ends the whole recursion with Canceled.
                if (listener.setProgress(progress)) {
                    throw new DocumentOperationException.Canceled();
                }
            }

        }
    }

    /**
     * @throws DocumentOperationException.Canceled if the progress listener reports cancellation
     */
    private static BigDecimal accumulateProbability(SearchState state, int level, BigDecimal pAccumulatedLeft, BigDecimal pIgnored)
            throws DocumentOperationException.Canceled {
        // pIgnored is the product of the powers chosen at earlier levels. The result is the
        // probability, weighted within this and later levels, that the full product ends at or
        // below pAccumulatedLeft. For ratings {10} against {20}, the groups 0.01 and 0.1 yield
        // 0.99·0.1 + 0.01 = 0.109.
        if(level == state.groups.length) return BigDecimal.ZERO;

        BigDecimal pAccumulateHere = BigDecimal.ZERO;
        boolean noneIncluded = true;

        ValueGroup group = state.groups[level];
        for(int i = 0; i <= group.count; i++) {
            // ratios[i] below pIgnored means that even taking every later group at full count
            // leaves the product above the threshold, so the choice is skipped. powers shrink as i
            // grows when the value is at most one, so the check stops after the first choice that
            // passes.
            if(noneIncluded) {
                if(group.ratios[i].compareTo(pIgnored) < 0) {
                    continue;
                }
            }
            noneIncluded = false;
            state.recordChoice(level, i);
            BigDecimal pAccumulatedIncludingHere = multiplyValues(group.powers[i], pIgnored);
            // Once this choice reaches the threshold, every larger i does too, so the upper-tail
            // sum cumulative[i] covers them all at once.
            if(pAccumulatedIncludingHere.compareTo(pAccumulatedLeft) <= 0) {
                return addValues(pAccumulateHere, group.cumulative[i]);
            } else {
                // Otherwise the deeper levels' probability is weighted by the binomial probability
                // of choosing i here.
                BigDecimal tail = accumulateProbability(state, level + 1, pAccumulatedLeft, pAccumulatedIncludingHere);
                BigDecimal tailAtLevel = multiplyValues(tail, group.termWeights[i]);
                pAccumulateHere = addValues(pAccumulateHere, tailAtLevel);
            }
        }
        return pAccumulateHere;
    }

    /**
     * powers[i] is value^i. termWeights[i] is C(count,i)·value^i·(1−value)^(count−i).
     * cumulative[i] sums termWeights from i to count. ratios is left empty here and is filled by
     * calculateExactProbability before any search.
     */
    private static class ValueGroup {

        private final BigDecimal value;
        private int count;
        private BigDecimal[] powers;
        private BigDecimal[] termWeights;
        private BigDecimal[] cumulative;
        private BigDecimal[] ratios;

        private ValueGroup(BigDecimal value, int count) {
            this.value = value;
            this.count = count;
            BigDecimal complement = BigDecimal.ONE.subtract(value);

            BigDecimal[] powersOfValue = powersUpTo(value, count);
            BigDecimal[] powersOfComplement = powersUpTo(complement, count);
            BigDecimal[] coefficients = coefficientRow(count);
            this.powers = powersOfValue;
            this.termWeights = new BigDecimal[count+1];
            this.cumulative = new BigDecimal[count+1];
            this.ratios = new BigDecimal[count+1];

            for(int i = 0; i <= count; i++) {
                BigDecimal xi = powersOfValue[i];
                BigDecimal bi = powersOfComplement[count - i];
                BigDecimal contrib1 = multiplyValues(xi, bi);
                termWeights[i] = multiplyValues(contrib1, coefficients[i]);
            }
            // For value 0.5 and count 2, the weights {0.25,0.5,0.25} give cumulative
            // {1,0.75,0.25}.
            BigDecimal previous = BigDecimal.ZERO;
            for(int i = count; i >= 0; i--) {
                previous = addValues(previous, termWeights[i]);
                cumulative[i] = previous;
            }

        }

        @Override
        public String toString() {
            return value.toString() + " : " + count;
        }
    }

    /**
     * Index is the exponent. Slot 0 is the ONE constant itself, which lets multiplyValues and
     * divideValues take their shortcuts. highestPower 0 gives just {1}.
     */
    private static BigDecimal[] powersUpTo(BigDecimal value, int highestPower) {
        // The base is rounded first, so a long-scaled input does not carry its full scale into the
        // products.
        value = value.round(mathContext);
        BigDecimal[] residuals = new BigDecimal[highestPower + 1];
        BigDecimal cumulative = BigDecimal.ONE;
        residuals[0] = cumulative;
        for (int i = 1; i < highestPower+1; i++) {
            cumulative = multiplyValues(cumulative, value);
            residuals[i] = cumulative;
        }
        return residuals;
    }

    private static BigDecimal[] coefficientRow(int n) {
        if(n < 1 || n >= coefficientCache.length) {
            return binomialCoefficients(n);
        }
        return coefficientCache[n];
    }

    /**
     * Uses C(n,i) = C(n,i−1)(n−i+1)/i up to the middle and mirrors the rest. For n=4 this gives
     * 1,4,6, and then 4,1 copied from the front. The division runs at DECIMAL128, so coefficients
     * past 34 digits are rounded.
     */
    private static BigDecimal[] binomialCoefficients(int n) {
        BigDecimal[] result = new BigDecimal[n+1];
        BigDecimal previous = BigDecimal.ONE;
        result[0] = BigDecimal.ONE;
        for(int i = 1; i < n+1; i++) {
            if(i > n-i) {
                result[i] = result[n-i];
            } else {
                previous = divideValues(multiplyValues(previous, BigDecimal.valueOf(n - i + 1)), BigDecimal.valueOf(i));
                result[i] = previous;
            }
        }
        assert(result[n].equals(BigDecimal.ONE));
        return result;
    }

    /**
     * The shortcuts compare references, so only the ZERO and ONE constants skip arithmetic. A
     * computed zero or one still goes through multiply.
     */
    private static BigDecimal multiplyValues(BigDecimal v1, BigDecimal v2) {
        if(v1 == BigDecimal.ZERO || v2 == BigDecimal.ZERO) {
            return BigDecimal.ZERO;
        } else if(v1 == BigDecimal.ONE) {
            return v2;
        } else if(v2 == BigDecimal.ONE){
            return v1;
        } else {
            return v1.multiply(v2, mathContext);
        }
    }

    /**
     * Division by zero is not handled here, and callers avoid zero divisors. Only the ONE constant
     * skips the divide.
     */
    private static BigDecimal divideValues(BigDecimal v1, BigDecimal v2) {
        if(v2 == BigDecimal.ONE){
            return v1;
        } else {
            return v1.divide(v2, mathContext);
        }
    }

    /**
     * Only the ZERO constant skips the add, so sums that start from BigDecimal.ZERO take the first
     * operand directly.
     */
    private static BigDecimal addValues(BigDecimal v1, BigDecimal v2) {
        if(v1 == BigDecimal.ZERO){
            return v2;
        } else if(v2 == BigDecimal.ZERO){
            return v1;
        } else {
            return v1.add(v2, mathContext);
        }
    }

}
