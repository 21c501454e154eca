/*
 * Turns a jebl substitution score table into an integer cost matrix over small residue indices,
 * encodes sequences into those indices, and sums per-column costs between two encoded sequences.
 * The constructor fixes the index order: alphabet codes first, then ambiguous non-gap states the
 * table lacks, then one shared index for every other character, so encode and alignScore must use
 * the same instance. computeColumnOrder is optional; once called, alignScore visits the most
 * variable columns first, so the running cost passes the threshold sooner. threshold turns a count
 * or fraction model into the limit passed to alignScore.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

class AlignmentScorer {
    /**
     * Cost of pairing index i with j; never negative and zero on the diagonal. The extra last row
     * and column serve unknown characters and keep the max-minus-min cost except against each
     * other.
     */
    private final int[][] scoreMatrix;
    /**
     * Maps a character value (0–255) to its row in scoreMatrix; characters not in the canonical
     * code list map to the extra last index.
     */
    private final byte[] residueIndex;
    /**
     * Mean of the positive costs between distinct alphabet residues, each unordered pair counted
     * once; threshold uses it to scale a fraction into a cost.
     */
    private final double meanScoreDifference;
    private final Threshold scoreModel;
    /**
     * Null until computeColumnOrder runs; while null, alignScore walks the columns in index order.
     */
    private int[] columnOrder;

    /**
     * Compute the column order. Sorting the columns into order of variability should speed up the comparison,
     * by exiting early when the mismatch threshold has been reached.
     *
     * @param clusterNodes The cluster nodes to use to compute variability
     */
    public void computeColumnOrder(List<ClusterMatcher.ClusterNode> clusterNodes) {
        // Requires at least one node; the column count comes from the first node, and every node's
        // sequenceBytes must be at least that long.
        int l = clusterNodes.get(0).cluster.getLength();
        int[][] columnMismatchCount = new int[l][256];
        for(ClusterMatcher.ClusterNode e : clusterNodes) {
            for(int i = 0; i < l; i++) {
                columnMismatchCount[i][e.sequenceBytes[i]]++;
            }
        }

        int[] mismatchCount = new int[l];
        for(int i = 0; i < l; i++) {
            final int[] counts = columnMismatchCount[i];
            int maxCount = 0;
            for(int j = 0; j < 256; j++) {
                if(counts[j] > maxCount) {
                    maxCount = counts[j];
                }
            }
            // Mismatches are the nodes not holding the column's most common value, e.g. 4 nodes
            // with values 2,2,2,5 give 4 - 3 = 1.
            mismatchCount[i] = clusterNodes.size() - maxCount;
        }
        final List<Integer> columnIndices = new ArrayList<>();
        for(int i = 0; i < l; i++) {
            columnIndices.add(i);
        }

        // Descending by mismatch count; List.sort is stable, so tied columns stay in ascending
        // index order.
        columnIndices.sort((Comparator<Integer>) (o1, o2) -> mismatchCount[o2] - mismatchCount[o1]);

        final int[] columnOrder = new int[l];
        for(int i = 0; i < l; i++) {
            columnOrder[i] = columnIndices.get(i);
        }
        this.columnOrder = columnOrder;
    }

    public int score(ClusterMatcher.ClusterNode a, ClusterMatcher.ClusterNode b, int threshold) {
        return alignScore(a.sequenceBytes, b.sequenceBytes, threshold);
    }
    
    public AlignmentScorer(Scores scores, Threshold threshold) {
        this.scoreModel = threshold;
        String eligibleCodes = scores.getAlphabet();
        StringBuilder canonicalCodesBuilder = new StringBuilder(eligibleCodes);
        final boolean isNucleotide = scores instanceof NucleotideScores;
        // Ambiguous non-gap states missing from the table's alphabet are appended after it, so
        // they get their own indices and an inferred cost below.
        for (State s : isNucleotide ? Nucleotides.getStates() : AminoAcids.getStates()) {
            if (s.isAmbiguous() && !s.isGap() && !eligibleCodes.contains(s.getCode())) {
                canonicalCodesBuilder.append(s.getCode());
            }
        }
        String canonicalCodes = canonicalCodesBuilder.toString();

        // Create a convenient mapping from codes to indexes
        residueIndex = new byte[256];    // Unknown codes map to the extra last row and column of the score matrix
        Arrays.fill(residueIndex, (byte)canonicalCodes.length());
        char[] codeArray = canonicalCodes.toCharArray();
        for (int i = 0; i < codeArray.length; i++) {
            char residue = codeArray[i];
            residueIndex[residue] = (byte) i;
        }

        // Work out the worst possible score.
        int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
        for(int i = 0; i < eligibleCodes.length(); i++) {
            for(int j = 0; j < eligibleCodes.length(); j++) {
                int score = (int) scores.getScore(eligibleCodes.charAt(i), eligibleCodes.charAt(j));
                max = Math.max(max, score);
                min = Math.min(min, score);
            }
        }
        // Cost for pairs the table cannot score: the full spread of table scores, e.g. scores from
        // -4 to 5 give 9.
        int defaultScore = (max - min);

        // Precompute the scores into an efficient structure
        scoreMatrix = new int[canonicalCodes.length() + 1][canonicalCodes.length() + 1];
        for (int[] row : scoreMatrix) {
            Arrays.fill(row, defaultScore);                  // Set the default
        }
        for(int i = 0; i < scoreMatrix.length; i++) {
            scoreMatrix[i][i] = 0;
        }
        int tally = 0, count = 0;
        for(int i = 0; i < canonicalCodes.length(); i++) {
            for(int j = 0; j < canonicalCodes.length(); j++) {
                int score;
                if(i == j) {
                    score = 0;
                } else if(i < eligibleCodes.length() && j < eligibleCodes.length()) {
                    final char ci = canonicalCodes.charAt(i);
                    final char cj = canonicalCodes.charAt(j);
                    // The cost is how far the pair's score falls below the larger self score, e.g.
                    // self scores 5 and 4 with a cross score of -4 give 5 - (-4) = 9; a cross
                    // score above both self scores would go negative and is rejected.
                    score = (int) Math.max(scores.getScore(ci, ci), scores.getScore(cj, cj)) - (int) scores.getScore(ci, cj);
                    if(score < 0) {
                        throw new IllegalStateException();
                    }
                    // i == j is handled above, so this counts each distinct pair once, from the
                    // upper triangle.
                    if(score > 0 && i <= j) {
                        tally += score;
                        count++;
                    }
                } else {
                    score = defaultScore;
                }
                scoreMatrix[i][j] = score;
            }
        }

        // If the supplied score matrices don't include ambiguous codes, it's OK, we can infer it
        for(int i = 0; i < canonicalCodes.length(); i++) {
            for(int j = 0; j < canonicalCodes.length(); j++) {
                char ci = canonicalCodes.charAt(i);
                char cj = canonicalCodes.charAt(j);

                Set<State> ai = canonicalStates(ci, isNucleotide);
                Set<State> aj = canonicalStates(cj, isNucleotide);
                int maxScore = 0;
                for (State s : ai) {
                    for (State t: aj) {
                        byte si = residueIndex[s.getCode().charAt(0)];
                        byte sj = residueIndex[t.getCode().charAt(0)];
                        maxScore = Math.max(maxScore, scoreMatrix[si][sj]);
                    }
                }
                // An ambiguous pair costs the most any resolution would, e.g. a code resolving to
                // X or Y against Z gets max(cost X–Z, cost Y–Z); unambiguous codes resolve only to
                // themselves and keep their cost.
                scoreMatrix[i][j] = maxScore;
            }
        }

        meanScoreDifference = (double)tally/count;
    }

    public byte[] encode(String sequence) {
        byte[] encoded = new byte[sequence.length()];
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = residueIndex[sequence.charAt(i)];
        }
        return encoded;
    }

    /**
     * Returns the exact summed cost when it is at most threshold, otherwise exactly threshold + 1;
     * the second array must be at least as long as the first.
     */
    public int alignScore(byte[] sequence1Encoded, byte[] sequence2Encoded, int threshold) {
        int score = 0;
        int length = sequence1Encoded.length;
        for(int i = 0; i < length; i++) {
            int n = columnOrder != null ? columnOrder[i] : i;
            score += scoreMatrix[sequence1Encoded[n]][sequence2Encoded[n]];
            // Stops at the first column that pushes the sum past the limit, e.g. threshold 5 with
            // running sums 3 then 7 returns 6 without reading further columns.
            if(score > threshold) {
                return threshold + 1;
            }
        }
        return score;
    }

    /**
     * A count model returns its count whatever l is; any other model must be a fraction threshold,
     * and the limit then scales with l.
     */
    public int threshold(int l) {
        if(scoreModel instanceof Threshold.CountThreshold) {
            return ((Threshold.CountThreshold)scoreModel).getCount();
        } else {
            double similarity = ((Threshold.FractionThreshold)scoreModel).getFraction();

            // The 0.0001 keeps floating error from losing a whole number, e.g. mean 3, l 10 and
            // similarity 0.9 multiply to slightly below 3, which would floor to 2 without it.
            return (int) Math.floor(0.0001 + meanScoreDifference * l * (1 - similarity));
        }
    }

    private Set<State> canonicalStates(char code, boolean isNucleotide) {
        State state = isNucleotide ? Nucleotides.getState(code) : AminoAcids.getState(code);
        return state.getCanonicalStates();
    }
}
