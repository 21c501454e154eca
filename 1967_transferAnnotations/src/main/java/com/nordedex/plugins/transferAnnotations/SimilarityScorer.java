/*
 * Scores how well an aligned source sequence matches the reference over one annotation's
 * positions, as the ratio of summed matrix scores to summed per-position maxima. The constructor
 * reads the cost matrix from the options once and precomputes each row's maximum, the matrix-wide
 * maximum, the lowest entry and an uppercase lookup table. calculateSimilarity then reuses these
 * for every annotation. Matrix rows and columns are indexed directly by character code.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;

class SimilarityScorer {
    private final Scores scores;
    private float[] rowMaxScores;
    private float globalMaxScore;
    private float minScore;
    private char[] upperCaseChars;

    SimilarityScorer(TransferAnnotationsOptions transferAnnotationsOptions, SequenceType sequenceType) {
        scores = transferAnnotationsOptions.getCostMatrix();
        // rowMaxScores[i] holds the best score character i can reach against any other character,
        // and is later used as that position's ceiling.
        rowMaxScores = new float[scores.score.length];
        globalMaxScore = 0;
        // Starts at Float.MAX_VALUE so the first entry seen replaces it; after the loops it holds
        // the lowest entry in the whole matrix.
        minScore = Float.MAX_VALUE;
        for (int i = 0; i < scores.score.length; i++) {
            float max = Float.MIN_VALUE;
            for (int j = 0; j < scores.score[i].length; j++) {
                float score = scores.score[i][j];
                if(score > max) {
                    max = score;
                }
                if(score < minScore) {
                    minScore = score;
                }
            }
            rowMaxScores[i] = max;
            globalMaxScore = Math.max(max, globalMaxScore);
        }

        upperCaseChars = new char[256];     //cache upper case chars to make lookups much quicker
        for(int i=0;i<256;i++) {
            upperCaseChars[i] = Character.toUpperCase((char)i);
            // For nucleotide matrices U is stored as T, so in the full-match check of
            // calculateSimilarity U against T counts as the same residue, just as lowercase and
            // uppercase forms of a letter do.
            if(scores instanceof NucleotideScores && upperCaseChars[i] == 'U') {
                upperCaseChars[i] = 'T';
            }
        }
        // Setting this to 0 after the scan means that for nucleotides, gaps and negative matrix
        // entries add nothing instead of subtracting.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            minScore = 0;   //don't allow negative values for nucleotides
        }
    }

    /**
     * Walks every position of every annotation interval, adding the matrix score of the
     * reference/source pair to a running total and the larger of the two row maxima to a running
     * maximum. Example: three positions scoring 5, 5 and 2 against ceilings of 5, 5 and 5 give
     * 12/15 = 0.8. Both sequences must be rows of the same alignment, hence the equal-length
     * check.
     */
    public double calculateSimilarity(SequenceCharSequence referenceSeq, SequenceCharSequence immediateSeq, SequenceAnnotation annotation) {
        int refLength = referenceSeq.length();
        if(immediateSeq.length() != referenceSeq.length()) {
            throw new IllegalStateException("Sequences in an alignment should be the same length but got " + referenceSeq.length() + " and " + immediateSeq.length());
        }

        double similarity = 0;
        double maxSimilarity = 0;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int intervalStart = interval.getMinimumIndex();
            int intervalEnd = interval.getMaximumIndex();
            // For a between-bases interval the bounds are swapped. With minimum 4 and maximum 5,
            // the loop then runs from index 4 down to 3, so it never runs and the interval adds
            // nothing to either total.
            if(interval.isBetweenBases()) {
                intervalStart = interval.getMaximumIndex();
                intervalEnd = interval.getMinimumIndex();
            }

            //Annotation intervals are 1-based and inclusive of both start and end.
            intervalStart--;
            intervalEnd--;
            for (int i = intervalStart; i <= intervalEnd; i++) {
                if(i < 0 || i >= refLength) {
                    maxSimilarity += globalMaxScore; //positions outside the sequence count towards the maximum only
                }
                else {
                    char referenceChar = referenceSeq.charAt(i);
                    char immediateChar = immediateSeq.charAt(i);
                    if(!isValidResidue(referenceChar) || !isValidResidue(immediateChar)) {
                        maxSimilarity += globalMaxScore;    //residues outside the score matrix score nothing against the global maximum
                    }
                    else {
                        // Both characters have passed isValidResidue, so indexing rowMaxScores and
                        // the matrix rows by character code stays below the row count.
                        float maxScore = Math.max(rowMaxScores[referenceChar], rowMaxScores[immediateChar]);
                        float score = scores.score[referenceChar][immediateChar];
                        if((immediateChar == '-' || referenceChar == '-') && referenceChar != immediateChar) {
                            score = minScore;   //a gap against a residue gets the lowest score
                        }
                        if(score < minScore) {
                            score = minScore;   //Nothing should go below the min
                        }
                        // Example: if a pair's score equals the shared ceiling of 3 but the
                        // letters differ after uppercasing, the ceiling becomes 4, so the position
                        // counts as 3 of 4 rather than a full match.
                        if(score == maxScore && upperCaseChars[referenceChar] != upperCaseChars[immediateChar]) {
                            maxScore++;         //a maximal score between different residues doesn't count as a full match
                        }
                        similarity += score;
                        maxSimilarity += maxScore;
                    }
                }
            }
        }
        // A non-positive total or maximum yields 0, which also covers an annotation with no scored
        // positions and avoids dividing by zero. Otherwise the result is the plain ratio, which is
        // then always positive.
        if(maxSimilarity <= 0 || similarity <= 0) {
            return 0;
        }
        else {
            return similarity / maxSimilarity;
        }
    }

    private boolean isValidResidue(char residue) {
        return residue >= 0 && residue < scores.score.length;
    }
}
