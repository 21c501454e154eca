/*
 * Scores one alignment column for the similarity graph and maps a score to a display colour.
 * getScore copies the column into a reusable array and hands it to SequenceAlignmentStatistics.a,
 * then getColor picks a colour from the resulting score.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;

import java.awt.Color;

import jebl.evolution.align.ProfileCharacter;
import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;

public final class SimilarityGraph implements DefaultSequenceGraphFactories.SequenceAlignmentScorer {


    //pre-determined colours
    private static Color darkGreen = Color.GREEN.darker();
    private static Color darkYellow = new Color(255, 255, 0).darker();
    private static Color red = Color.RED;
    private ProfileCharacter profileCharacter;
    private Scores scores;
    private char[] upperCaseChars = new char[128];
    public char[][] alignment;

    /**
     * Stores the column as length rows of one character each, e.g. "AC-" becomes
     * {{'A'},{'C'},{'-'}}; the buffer is reallocated only when the column length changes.
     */
    public Double getScore(char[] sequence) {
        int length = sequence.length;
        if (alignment == null || alignment.length != length) {
            alignment = new char[length][1];
        }
        for (int i = 0; i < length; i++) {
            alignment[i][0] = sequence[i];
        }
        return SequenceAlignmentStatistics.a(alignment, 0, 0);
    }

    public SimilarityGraph(boolean isProtein) {
        SequenceType sequenceType;
        if (isProtein) {
            sequenceType = SequenceType.AMINO_ACID;
            scores = new AminoAcidScores(1f, -1f);
        } else {
            sequenceType = SequenceType.NUCLEOTIDE;
            scores = new NucleotideScores(1f, -1f, 0);
        }

        // Extends the scoring alphabet with '?' and the upper-case letters, before gap handling is
        // added.
        scores = Scores.includeAdditionalCharacters(scores, "?ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        scores = Scores.includeGaps(scores, -1.0f, 1.0f);

        final int stateCount = sequenceType.getStateCount();
        profileCharacter = new ProfileCharacter(stateCount);

        // Maps each ASCII code to its upper-case form, e.g. 97 ('a') to 'A'.
        for(char i=0; i<128; i++) {
            upperCaseChars[i] = Character.toUpperCase(i);
        }
    }

    /**
     * Scores of 0.99999 or more stay dark green, 0.3 up to that give dark yellow, and below 0.3
     * give red; 0.2 passes both tests and ends red, while NaN fails both and stays green.
     */
    public Color getColor(double score) {
        Color color = darkGreen;
        if(score < 0.99999) {
            color = darkYellow;
        }
        if(score < 0.3) {
            color = red;
        }
        return color;
    }

}
