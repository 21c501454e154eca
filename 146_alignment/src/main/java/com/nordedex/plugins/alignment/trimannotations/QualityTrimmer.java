package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

/**
 * Provides a method which performs uses a quality interval-based algorithm (see {@link #trim(com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument, TrimmableEnds, double)})
 * to calculate region to trim based on the qualities with a sequence.
 * <p/>
 */
class QualityTrimmer {
    /**
     * Index is the quality score; holds 101 entries so scores 0 through 100 inclusive are
     * precomputed.
     */
    private static final double[] ERROR_PROBABILITY_CACHE = new double[101];

    static {
        for(int cnt = 0; cnt <= 100; cnt++) {
            ERROR_PROBABILITY_CACHE[cnt] = computeErrorProbability(cnt);
        }
    }

    /**
     * Lookup the probability of bad base calls.
     * <p/>
     * This is faster than means of calculation because it exploits the fact that quality scores are limited in range (0 -
     * 100)
     */
    static double errorProbability(int quality) {
        // Scores outside 0..100 fall back to direct computation instead of indexing past the
        // cache.
        if(quality < 0 || quality > 100) {
            return computeErrorProbability(quality);
        }
        return ERROR_PROBABILITY_CACHE[quality];
    }

    private static double computeErrorProbability(int quality) {
        // Phred conversion, 10^(-q/10): quality 20 gives 0.01, quality 30 gives 0.001, quality 0
        // gives 1.
        return Math.pow(10, quality / (double) -10);
    }

    /**
     * Trims a document according to the quality attributes.
     *
     * @param document      the sequence document to trim
     * @param trimmableEnds the ends to trim
     * @param threshold     the error probability threshold to trim below
     * @return trim regions for document eg. in 5' and 3' ends.  will return {@link com.nordedex.plugins.alignment.trimannotations.TrimRegion#NONE} if NucleotideSequenceDocument has no QualityAnnotation.
     */
    static TrimRegion trim(NucleotideSequenceDocument document, TrimmableEnds trimmableEnds, double threshold) {
        // Only graph documents can carry qualities; anything else is left untrimmed.
        if(!(document instanceof NucleotideGraphSequenceDocument)) {
            return TrimRegion.NONE;
        }
        NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
        if(!graphDocument.hasSequenceQualities()) {
            return TrimRegion.NONE;
        }
        if(trimmableEnds == TrimmableEnds.Both) {
            return trimBothEnds(graphDocument, threshold);
        } else {
            return trimOneEnd(graphDocument, trimmableEnds, threshold);
        }
    }

    /**
     * Finds the maximum interval of the sequence document who's quality is better than 'threshold' and excludes it,
     * returns TrimRegion
     *
     * @param document  sequence to determine trim region for
     * @param end       the end to trim
     * @param threshold Maximum error probability (quality) of bases which are to be considered good.
     * @return Trim region for the given end, empty if the sequence is all good.
     */
    private static TrimRegion trimOneEnd(NucleotideGraphSequenceDocument document, TrimmableEnds end, double threshold) {
        TrimCursor cursor = TrimCursor.create(TrimRegion.NONE, document, end);
        // Starts at MAX_VALUE so the first running sum that is at or below zero is accepted.
        double bestMin = Double.MAX_VALUE;
        double currentMin = 0;
        int keep = 0;
        while (cursor.hasNext()) {
            // Each base adds its error probability minus the threshold, so good bases push the sum
            // down and bad ones push it up; position() is one-based, hence the minus one.
            currentMin += errorProbability(document.getSequenceQuality(cursor.position() - 1)) - threshold;
            boolean underThreshold = currentMin <= 0;
            // Using <= lets a later equal minimum win, so ties extend the kept part further along
            // the cursor.
            boolean newMin = currentMin <= bestMin;
            if(underThreshold && newMin) {
                bestMin = currentMin;
                keep = cursor.index();
            }
        }
        // If no prefix ever summed to zero or below, keep stays 0.
        return TrimCursor.toRegion(document, end, keep);
    }

    /**
     * Finds the maximum interval of both the 5' and 3' end by testing every interval
     *
     * @param document                  - sequence to determine trim regions for
     * @param erroneousProbabilityLimit - maximum error probability of bases which are to be considered good
     * @return Trim regions for 5' and 3' ends.
     */
    private static TrimRegion trimBothEnds(NucleotideGraphSequenceDocument document, double erroneousProbabilityLimit) {
        final int documentLength = document.getSequenceLength();
        double[] errorProbabilities = new double[documentLength];
        for (int i = 0; i < documentLength; i++) {
            errorProbabilities[i] = errorProbability(document.getSequenceQuality(i)) - erroneousProbabilityLimit;
        }
        // {start, end} of trimmed segment with the most number of good quality bases
        int[] bestCoordSoFar = {documentLength, documentLength-1};
        double bestValueSoFar = Double.MAX_VALUE;
        // traverse error probabilities in upper triangle where x = start of trim segment, y = end of trim segment
        for (int x = 0; x <= documentLength; x++) {
            double runningValue = 0;
            for (int y = x; y < documentLength; y++) {
                runningValue += errorProbabilities[y];
                boolean underThreshold = runningValue <= 0;
                // With <=, among equal sums the interval found later (larger x, then larger y)
                // wins.
                boolean newMin = runningValue <= bestValueSoFar;
                if (underThreshold && newMin) {
                    bestValueSoFar = runningValue;
                    bestCoordSoFar[0] = x;
                    bestCoordSoFar[1] = y;
                }
            }
        }
        // Converts the kept segment into amounts trimmed from each end, e.g. length 10 keeping
        // 2..7 trims 2 from the start and 10-1-7 = 2 from the end.
        return new TrimRegion(bestCoordSoFar[0], documentLength - 1 - bestCoordSoFar[1]);
    }

}
