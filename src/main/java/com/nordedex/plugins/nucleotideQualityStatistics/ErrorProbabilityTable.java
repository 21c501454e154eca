package com.nordedex.plugins.nucleotideQualityStatistics;

/**
 * Maps from QV (quality values/scores) to the probability of error.
 */
public class ErrorProbabilityTable {
    /**
     * Qualities 0 to 99 are precomputed; others are computed on every call.
     */
    private static final int MAX_CACHED_QUALITY = 100;

    /**
     * Returns the probability of error corresponding to the given quality
     *
     * @param quality The quality score/value
     * @return a probability of error
     */
    public static double probability(int quality) {
        if(quality < 0 || quality >= MAX_CACHED_QUALITY) {
            return computeProbability(quality);
        }

        return cachedProbabilities[quality];
    }

    private static double[] cachedProbabilities = new double[MAX_CACHED_QUALITY];
    static {
        for(int i=0; i< MAX_CACHED_QUALITY; i++) {
            cachedProbabilities[i] = computeProbability(i);
        }
    }

    private static double computeProbability(int n) {
        // Phred scale: error probability is 10^(-Q/10), e.g. Q20 gives 0.01 and Q30 gives 0.001.
        return Math.pow(10, n/-10d);
    }
}
