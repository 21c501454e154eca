package com.nordedex.plugins.maqImportExport;

import java.util.Arrays;

/**
 * Estimates the insert size of paired reads as the median of the sizes reported for them (the sign, which gives
 * the strand, is ignored). Only the first maximumSamples non-zero sizes are kept.
 */
class InsertSizeEstimator {
    private final int[] samples;
    private int count;

    InsertSizeEstimator(int maximumSamples) {
        samples = new int[maximumSamples];
    }

    void add(int insertSize) {
        if (insertSize != 0 && count < samples.length) {
            samples[count++] = Math.abs(insertSize);
        }
    }

    boolean hasEstimate() {
        return count > 0;
    }

    /**
     * @return the median insert size of the samples
     * @throws IllegalStateException if no sample was added
     */
    int getEstimate() {
        if (count == 0) {
            throw new IllegalStateException("No insert sizes to estimate from");
        }
        int[] sorted = Arrays.copyOf(samples, count);
        Arrays.sort(sorted);
        return sorted[count / 2];
    }
}
