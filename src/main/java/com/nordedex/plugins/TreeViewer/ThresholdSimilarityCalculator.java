/*
 * Computes a symmetric percentage-similarity matrix for the sequences of an alignment. It compares
 * upper-cased residues column by column against a score threshold and records the smallest and
 * largest value. calculate must run before getMinimum and getMaximum, which return null until then
 * and stay null if the run is cancelled.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * % Similarity of each pair of aligned protein sequences: the percentage of columns where the two residues score
 * at least the threshold in a score matrix (e.g. BLOSUM62). Columns where both have a gap are left out; a gap
 * against a residue counts as below the threshold.
 */
class ThresholdSimilarityCalculator extends DistanceCalculator {
    private final SequenceAlignmentDocument alignment;
    private final Scores scores;
    private final int threshold;
    /**
     * Null until a calculate run finishes.
     */
    private Double minimum;
    private Double maximum;

    ThresholdSimilarityCalculator(SequenceAlignmentDocument alignment, Scores scores, int threshold) {
        this.alignment = alignment;
        this.scores = scores;
        this.threshold = threshold;
    }

    @Override
    DistanceMatrix calculate(ProgressListener progressListener) throws CalculationFailedException {
        int n = alignment.getNumberOfSequences();
        List<Taxon> taxa = new ArrayList<Taxon>(n);
        // Upper-cased so that lower-case residues are looked up in the score matrix as upper case.
        String[] residues = new String[n];
        for (int i = 0; i < n; i++) {
            SequenceDocument sequence = alignment.getSequence(i);
            taxa.add(Taxon.getTaxon(sequence.getName()));
            residues[i] = sequence.getSequenceString().toUpperCase();
        }
        double[][] values = new double[n][n];
        // Values are never negative, so max can start at 0. With no sequences, the stored minimum
        // stays at Double.MAX_VALUE.
        double min = Double.MAX_VALUE, max = 0;
        // The pairs include the diagonal, matching the j = i start: for example n = 4 gives 10
        // steps. The self-similarity values also count toward the minimum and maximum.
        int pairs = n * (n + 1) / 2, done = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                // A true return means the run was cancelled; null is returned and the minimum and
                // maximum are left as they were.
                if (progressListener.setProgress(done++, pairs)) {
                    return null;
                }
                double value = similarity(residues[i], residues[j]);
                // Filling both halves keeps the matrix symmetric while each pair is computed only
                // once.
                values[i][j] = values[j][i] = value;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        minimum = min;
        maximum = max;
        return new BasicDistanceMatrix(taxa, values);
    }

    /**
     * @return the percentage (0 to 100) of compared columns scoring at least the threshold
     */
    private double similarity(String a, String b) {
        // Only columns up to the shorter length are compared, so any extra columns in the longer
        // string are ignored.
        int length = Math.min(a.length(), b.length());
        int compared = 0, similar = 0;
        for (int k = 0; k < length; k++) {
            boolean gapA = a.charAt(k) == '-', gapB = b.charAt(k) == '-';
            if (gapA && gapB) {
                continue;
            }
            compared++;
            if (!gapA && !gapB && scores.getScore(a.charAt(k), b.charAt(k)) >= threshold) {
                similar++;
            }
        }
        // For example, the columns A/A, -/-, A/- and L/I, with A/A at or above the threshold and
        // L/I below it, give 3 compared and 1 similar, so 33.3. A pair whose columns are all
        // double gaps gives 0.
        return compared == 0 ? 0 : 100.0 * similar / compared;
    }

    @Override
    Double getMinimum() {
        return minimum;
    }

    @Override
    Double getMaximum() {
        return maximum;
    }

    /**
     * The values are percentages of similarity with bounds recorded by calculate, so this flag and
     * the three that follow all return true.
     */
    @Override
    public boolean hasMinimum() {
        return true;
    }

    @Override
    public boolean hasMaximum() {
        return true;
    }

    @Override
    public boolean isPercentage() {
        return true;
    }

    @Override
    public boolean isSimilarity() {
        return true;
    }
}
