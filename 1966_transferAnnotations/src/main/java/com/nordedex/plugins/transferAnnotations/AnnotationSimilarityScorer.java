/*
 * Scores how well an annotation's region matches between two aligned sequences, as a fraction from
 * 0 to 1. The constructor reads the cost matrix from TransferAnnotationsOptions once and
 * precomputes the best score for each residue, the overall best and worst scores, and a
 * case-folding table. calculateSimilarity then walks each interval of the annotation and sums
 * matrix scores against the best achievable scores, using mapIndex to place interval starts in
 * circular alignments. calculateSimilarity changes no fields, so one scorer can be reused for many
 * annotations.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;

class AnnotationSimilarityScorer {
    private final Scores scores;
    /**
     * Best score in each matrix row, indexed by residue character; used as the per-position
     * denominator.
     */
    private float[] maxScores;
    /**
     * Largest and smallest entries over the whole matrix; maxScore is the denominator for
     * positions that can't be scored, and minScore is the floor applied to every scored position.
     */
    private float maxScore;
    private float minScore;
    /**
     * Maps each of the 256 lowest character codes to its upper-case form, with U folded to T for
     * nucleotide matrices, so differences of case only (or U against T) are not treated as
     * mismatches in the perfect-score check.
     */
    private char[] upperCaseResidues;

    AnnotationSimilarityScorer(TransferAnnotationsOptions options, SequenceType type) {
        scores = options.getCostMatrix();

        maxScores = new float[scores.score.length];

        this.maxScore = 0;
        this.minScore = Float.MAX_VALUE;

        for (int i = 0; i < scores.score.length; i++) {
            float max = -Float.MAX_VALUE;
            for (int j = 0; j < scores.score[i].length; j++) {
                float score = scores.score[i][j];
                if (score > max) {
                    max = score;
                }
                if (score < minScore) {
                    minScore = score;
                }
            }
            maxScores[i] = max;
            maxScore = Math.max(max, maxScore);
        }

        upperCaseResidues = new char[256]; // if residue is outside of normal ANSI range, there's nothing we can do to it
        for (int i = 0; i < upperCaseResidues.length; i++) {
            upperCaseResidues[i] = Character.toUpperCase((char)i);
            if (scores instanceof NucleotideScores && upperCaseResidues[i] == 'U') {
                upperCaseResidues[i] = 'T';  // need to cheat some because of the U character
            }
        }

        // For nucleotides the floor becomes zero, so a gap or poor mismatch scores 0 and never
        // subtracts from the total.
        if (type == SequenceType.NUCLEOTIDE) {
            this.minScore = 0.0F;
        }
    }

    /**
     * Returns the summed score over all of the annotation's intervals divided by the summed best
     * possible score, or 0 when either sum is not positive; a circularAlignmentLength of 0 means a
     * linear alignment. Example for nucleotides: two identical positions scoring 5 of 5 and one
     * gap scoring 0 of 5 give 10/15, about 0.67.
     */
    public double calculateSimilarity(SequenceCharSequence seq1, SequenceCharSequence seq2, SequenceAnnotation annotation, int circularAlignmentLength) {
        int alignmentLength = seq1.length();
        // Both sequences must be rows of the same alignment; differing lengths throw.
        if (seq2.length() != seq1.length()) {
            throw new IllegalStateException("Sequences in an alignment should be the same length but got " + seq1.length() + " and " + seq2.length());
        }

        double similarity = 0;
        double maxSimilarity = 0;
        for (SequenceAnnotationInterval f : annotation.getIntervals()) {
            int min = f.getMinimumIndex();
            int max = f.getMaximumIndex();

            // swap min and max for between base annotations
            if (f.isBetweenBases()) {
                min = f.getMaximumIndex();
                max = f.getMinimumIndex();
            }

            // Interval indices are 1-based; shifting them makes them direct charAt positions.
            min--;
            max--; //We are dealing with 0-based values.

            // Only the interval start is mapped; after that the two indices advance one per
            // position and wrap independently.
            int i1 = mapIndex(min, seq1, circularAlignmentLength);
            int i2 = mapIndex(min, seq2, circularAlignmentLength);

            for (int i = min; i <= max; i++) {
                // In a linear alignment, positions before 0 or past the end are not read but still
                // raise the maximum, which lowers the similarity.
                if (circularAlignmentLength > 0 || (i >= 0 && i < alignmentLength)) {
                    if (i1 < 0 || i1 >= seq1.length()) {
                        throw new IndexOutOfBoundsException("ref index="+i1+" of "+seq1.length()+" circularAlignmentLength="+circularAlignmentLength+" getLeadingGapsLength="+seq1.getLeadingGapsLength()+" getTrailingGapsStartIndex="+seq1.getTrailingGapsStartIndex()+" index="+i+" min="+min+" max="+max);
                    }
                    char c1 = seq1.charAt(i1++);
                    if (i2 < 0 || i2 >= seq2.length()) {
                        throw new IndexOutOfBoundsException("seq index="+i2+" of "+seq2.length()+" circularAlignmentLength="+circularAlignmentLength+" getLeadingGapsLength="+seq2.getLeadingGapsLength()+" getTrailingGapsStartIndex="+seq2.getTrailingGapsStartIndex()+" index="+i+" min="+min+" max="+max);
                    }
                    char c2 = seq2.charAt(i2++);

                    // Once an index reaches its sequence's trailing gaps it wraps modulo the
                    // circular length, so an interval crossing the origin continues from the
                    // start.
                    if (circularAlignmentLength > 0) {
                        if (i1 >= seq1.getTrailingGapsStartIndex()) {
                            i1 %= circularAlignmentLength;
                        }
                        if (i2 >= seq2.getTrailingGapsStartIndex()) {
                            i2 %= circularAlignmentLength;
                        }
                    }


                    if (isInMatrix(c1) && isInMatrix(c2)) {
                        float maxPossibleScore = Math.max(maxScores[c1], maxScores[c2]);
                        float score =  scores.score[c1][c2];

                        // A gap against a residue always scores the floor, whatever the matrix
                        // entry is.
                        if ((c2 == '-' || c1 == '-') && c1 != c2) {
                            score = minScore; // a missing residue trumps an incorrect one
                        }
                        if (score < minScore) {
                            score = minScore;
                        }

                        // Non-identical residues that still hit the best score get a denominator
                        // one higher, so they can't count as a perfect match; a score of 5 with a
                        // best of 5 then contributes 5 of 6.
                        if (score == maxPossibleScore && upperCaseResidues[c1] != upperCaseResidues[c2]) {
                            maxPossibleScore+=1;
                        }
                        
                        similarity += score;

                        maxSimilarity += maxPossibleScore;
                    } else {
                        // Characters beyond the matrix score nothing but add the overall best
                        // score to the denominator.
                        maxSimilarity += maxScore;
                    }

                } else {
                    // positions outside a linear alignment only add to the maximum
                    maxSimilarity += maxScore;
                }
            }
        }


        if (!(maxSimilarity <= 0) && !(similarity <= 0)) {
            return similarity / maxSimilarity;
        } else {
            return 0;
        }
    }

    /**
     * Places an interval start in a circular alignment: a start inside the leading gaps moves
     * forward by one circular length unless that passes the end, and a start at or past the
     * trailing gaps wraps modulo that length. Linear alignments, and circular lengths longer than
     * the sequence, leave the start unchanged.
     */
    private static int mapIndex(int min, SequenceCharSequence seq, int circularAlignmentLength) {
        if (circularAlignmentLength == 0 || circularAlignmentLength > seq.length()) {
            return min;
        } else if (min < seq.getLeadingGapsLength()) {
            int mapIndex = min+circularAlignmentLength;
            return mapIndex >= seq.length() ? min : mapIndex;
        } else if (min >= seq.getTrailingGapsStartIndex()) {
            return min%circularAlignmentLength;
        } else {
            return min;
        }
    }

    private boolean isInMatrix(char c) {
        return c < scores.score.length;
    }
}
