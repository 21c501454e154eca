package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;

import java.awt.Color;

import jebl.evolution.sequences.SequenceType;

/**
 * Scores the identity of the column, and returns the appropriate color using the colors defined here
 * (green, muddy yellow and red).
 */
final class IdentityScorer extends DefaultSequenceGraphFactories.SequenceAlignmentScorer {
    private static Color greenColor = Color.GREEN.darker();
    private static Color brownColor = new Color(255, 255, 0).darker();
    private static Color redColor = Color.RED;

    private final SequenceType sequenceType;

    /**
     * Create a new identity scorer.
     *
     * @param aminoAcid
     *            <code>true</code> if the alignment contains only amino
     *            acids, <code>false</code> if it contains nucleotides.
     */
    public IdentityScorer(boolean aminoAcid) {
        sequenceType = aminoAcid ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    @Override
    public Double getScore(char[] characters, int[] values) {
        // A column holding a single character that occurs once has nothing to compare, so it
        // counts as full identity instead of asking the statistics call.
        if(characters.length == 1 && values[0] == 1) {
            return 1.0;
        }
        Double result = SequenceAlignmentStatistics.getSimilarity(characters, values, sequenceType);
        return result;
    }

    @Override
    public Color getColor(double identity) {
        Color color = greenColor;
        // Uses 0.99999 rather than 1.0 so floating-point rounding of a fully identical column
        // still shows green.
        if (identity < 0.99999)
            color = brownColor;
        // Checked after the brown test so red overrides it; 0.3 itself stays brown, matching the
        // description.
        if (identity < 0.3)
            color = redColor;
        return color;
    }
}
