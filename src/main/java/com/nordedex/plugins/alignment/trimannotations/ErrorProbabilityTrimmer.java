package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

/**
 * Trims by base error probabilities (from the qualities): each base scores the limit minus its error
 * probability, and the kept region is the one with the highest total score (modified Mott algorithm).
 */
class ErrorProbabilityTrimmer {
    private ErrorProbabilityTrimmer() {
    }

    /**
     * @param trimmableEnds the ends that may be trimmed; null when neither may
     * @param limit         the error probability a base may have before it counts against the region
     * @return no trim for sequences without qualities
     */
    static Trimmage getTrimmage(NucleotideSequenceDocument sequence, TrimmableEnds trimmableEnds, double limit) {
        int length = sequence.getSequenceLength();
        if (trimmableEnds == null || length == 0 || !BoundedCounter.hasQualities(sequence)) {
            return Trimmage.EMPTY;
        }
        NucleotideGraphSequenceDocument chromatogram = (NucleotideGraphSequenceDocument) sequence;
        double[] scores = new double[length];
        for (int i = 0; i < length; i++) {
            scores[i] = limit - Math.pow(10, -chromatogram.getSequenceQuality(i) / 10.0);
        }
        switch (trimmableEnds) {
            case Start: {
                // the kept region runs to the end: choose the start with the highest suffix sum
                double sum = 0, best = 0;
                int bestStart = length;
                for (int i = length - 1; i >= 0; i--) {
                    sum += scores[i];
                    if (sum > best) {
                        best = sum;
                        bestStart = i;
                    }
                }
                return new Trimmage(bestStart, 0);
            }
            case End: {
                double sum = 0, best = 0;
                int bestEnd = 0;
                for (int i = 0; i < length; i++) {
                    sum += scores[i];
                    if (sum > best) {
                        best = sum;
                        bestEnd = i + 1;
                    }
                }
                return new Trimmage(0, length - bestEnd);
            }
            default: {
                double sum = 0, best = 0;
                int start = 0, bestStart = 0, bestEnd = 0;
                for (int i = 0; i < length; i++) {
                    if (sum <= 0) {
                        sum = 0;
                        start = i;
                    }
                    sum += scores[i];
                    if (sum > best) {
                        best = sum;
                        bestStart = start;
                        bestEnd = i + 1;
                    }
                }
                if (bestEnd == 0) {
                    return new Trimmage(length, 0);
                }
                return new Trimmage(bestStart, length - bestEnd);
            }
        }
    }
}
