/*
 * Picks a quality trim from per-base error probabilities, where a score q maps to 10^(-q/10). Each
 * base adds its error probability minus the cutoff to a running sum. A negative sum marks a
 * stretch better than the cutoff, and the most negative sum marks the region to keep. A single end
 * is scanned by a SequenceTrimIterator. Both ends are found by trying every start and end pair,
 * which takes quadratic time in the sequence length. Documents without quality values are never
 * trimmed.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

class QualityTrimmer {

    /**
     * Holds precomputed probabilities for scores 0 to 100 so the common case needs no Math.pow
     * call.
     */
    private static final double[] errorProbabilities = new double[101];

    static {
        for (int i = 0; i <= 100; i++) {
            errorProbabilities[i] = computeProbability(i);
        }
    }

    /**
     * Scores outside 0 to 100 skip the table and are computed directly.
     */
    static double errorProbability(int score) {
        if (score < 0 || score > 100) {
            return computeProbability(score);
        } else {
            return errorProbabilities[score];
        }
    }

    private static double computeProbability(int score) {
        // A score of 20 gives 10^-2 = 0.01, and a score of 30 gives 0.001.
        return Math.pow(10, score / -10.0);
    }

    static TrimOffsets trim(NucleotideSequenceDocument document, TrimmableEnds ends, double probabilityCutoff) {
        if (!(document instanceof NucleotideGraphSequenceDocument)) {
            return TrimOffsets.ZERO;
        }
        NucleotideGraphSequenceDocument sequence = (NucleotideGraphSequenceDocument)document;
        if (!sequence.hasSequenceQualities()) {
            return TrimOffsets.ZERO;
        }
        if (ends == TrimmableEnds.Both) {
            return trimBothEnds(sequence, probabilityCutoff);
        } else {
            return trimEnd(sequence, ends, probabilityCutoff);
        }
    }

    private static TrimOffsets trimEnd(NucleotideGraphSequenceDocument document, TrimmableEnds ends, double probabilityCutoff) {
        SequenceTrimIterator bases = SequenceTrimIterator.create(TrimOffsets.ZERO, document, ends);
        double sum = 0;
        // Starts at the largest double so that the first non-positive sum is always recorded.
        double sumUpToSequence = Double.MAX_VALUE;
        // If the sum never drops to zero or below, this stays 0. For start trimming that means
        // nothing is cut, and for end trimming the whole length is cut.
        int trimPosition = 0;
        while (bases.hasNext()) {
            int position = bases.advance();
            // The iterator returns 1-based positions, and qualities are 0-based.
            sum += errorProbability(document.getSequenceQuality(position - 1)) - probabilityCutoff;
            if (sum > 0) {   // ignore bases while the running sum is positive
                continue;
            }
            // Because of <=, a later position with an equal sum replaces the earlier one.
            if (sum <= sumUpToSequence) {
                sumUpToSequence = sum;
                trimPosition = bases.getTrimPosition();
            }
        }
        return SequenceTrimIterator.trimRange(document, ends, trimPosition);
    }

    private static TrimOffsets trimBothEnds(NucleotideGraphSequenceDocument document, double probabilityCutoff) {

        final int length = document.getSequenceLength();
        final double[] errorSums = new double[length];
        for (int i = 0; i < errorSums.length; i++) {
            errorSums[i] = errorProbability(document.getSequenceQuality(i)) - probabilityCutoff;

        }

        // This default makes the result (length, 0), trimming everything, when no range ever
        // reaches a non-positive sum.
        int[] result = { length, length - 1 };
        double maxSumInRange = Double.MAX_VALUE;
        // When start equals length the inner loop does not run, so the extra pass adds nothing.
        for (int start = 0; start <= length; start++) {
            double sum = 0;
            for (int end = start; end < length; end++) {
                sum += errorSums[end];
                if (sum > 0) {   // ignore ranges while the running sum is positive
                    continue;
                }
                if (sum <= maxSumInRange) {
                    maxSumInRange = sum;
                    result[0] = start;
                    result[1] = end;
                }
            }
        }
        // Converts the inclusive 0-based best range into counts. For length 10 and range 2..7, the
        // result is (2, 10-1-7 = 2).
        return new TrimOffsets(result[0], length - 1 - result[1]);
    }

}
