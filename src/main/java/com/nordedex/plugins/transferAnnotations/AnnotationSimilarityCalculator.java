package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;

/**
 * Scores each aligned column covered by an annotation against the best score possible there, giving the
 * similarity fraction that is compared with the minimum similarity of the options.
 */
class AnnotationSimilarityCalculator {
    private final Scores scores;
    private final float[] rowMaxScores;
    private float globalMaxScore;
    private float minScore;
    private final char[] upperCaseChars;

    AnnotationSimilarityCalculator(TransferAnnotationsOptions options) {
        scores = options.getScores();
        rowMaxScores = new float[scores.score.length];
        globalMaxScore = 0;
        minScore = Float.MAX_VALUE;
        for (int i = 0; i < scores.score.length; i++) {
            float max = Float.MIN_VALUE;
            for (int j = 0; j < scores.score[i].length; j++) {
                float score = scores.score[i][j];
                if (score > max) {
                    max = score;
                }
                if (score < minScore) {
                    minScore = score;
                }
            }
            rowMaxScores[i] = max;
            globalMaxScore = Math.max(max, globalMaxScore);
        }
        boolean nucleotides = scores instanceof NucleotideScores;
        upperCaseChars = new char[256];
        for (int i = 0; i < 256; i++) {
            upperCaseChars[i] = Character.toUpperCase((char) i);
            if (nucleotides && upperCaseChars[i] == 'U') {
                upperCaseChars[i] = 'T';
            }
        }
        if (nucleotides) {
            minScore = 0;   // gaps and mismatches never subtract for nucleotides
        }
    }

    /**
     * @return the sum of the scores of the columns the annotation covers as a fraction of the sum of their
     * best possible scores; 0 if either sum is not positive
     */
    public double calculateSimilarity(SequenceCharSequence referenceSeq, SequenceCharSequence otherSeq, SequenceAnnotation annotation) {
        int refLength = referenceSeq.length();
        if (otherSeq.length() != refLength) {
            throw new IllegalStateException("Sequences in an alignment should be the same length but got " + refLength + " and " + otherSeq.length());
        }
        double similarity = 0;
        double maxSimilarity = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // intervals are 1-based and inclusive
            for (int i = interval.getMinimumIndex() - 1; i <= interval.getMaximumIndex() - 1; i++) {
                if (i < 0 || i >= refLength) {
                    maxSimilarity += globalMaxScore;
                    continue;
                }
                char referenceChar = referenceSeq.charAt(i);
                char otherChar = otherSeq.charAt(i);
                if (!isValidResidue(referenceChar) || !isValidResidue(otherChar)) {
                    maxSimilarity += globalMaxScore;
                    continue;
                }
                float maxScore = Math.max(rowMaxScores[referenceChar], rowMaxScores[otherChar]);
                float score = scores.score[referenceChar][otherChar];
                if ((otherChar == '-' || referenceChar == '-') && referenceChar != otherChar) {
                    score = minScore;
                }
                if (score < minScore) {
                    score = minScore;
                }
                if (score == maxScore && upperCaseChars[referenceChar] != upperCaseChars[otherChar]) {
                    maxScore++;     // a maximal score between different residues is not a full match
                }
                similarity += score;
                maxSimilarity += maxScore;
            }
        }
        if (maxSimilarity <= 0 || similarity <= 0) {
            return 0;
        }
        return similarity / maxSimilarity;
    }

    private boolean isValidResidue(char residue) {
        return residue < scores.score.length && residue < 256;
    }
}
