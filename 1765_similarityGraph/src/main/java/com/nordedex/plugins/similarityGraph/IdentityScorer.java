/*
 * Scores alignment columns for either protein or nucleotide residues and turns each score into one
 * of three graph colors. The residue type is fixed at construction and passed to the similarity
 * calculation in getScore, while getColor buckets any score by two thresholds.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;

import java.awt.Color;

import jebl.evolution.sequences.SequenceType;

final class IdentityScorer extends DefaultSequenceGraphFactories.SequenceAlignmentScorer {
    private static Color highIdentityColor = Color.GREEN.darker();
    private static Color midIdentityColor = new Color(255, 255, 0).darker();
    private static Color lowIdentityColor = Color.RED;
    private final SequenceType sequenceType;

    public IdentityScorer(boolean isProtein) {
        sequenceType = isProtein ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public Double getScore(char[] residues, int[] residueCounts) {
        // a column holding a single residue counts as full identity
        if(residues.length == 1 && residueCounts[0] == 1) {
            return 1.0;
        }
        return SequenceAlignmentStatistics.getSimilarity(residues, residueCounts, sequenceType);

    }

    public Color getColor(double score) {
        Color color = highIdentityColor;
        // Anything short of 0.99999 counts as below full identity, so 0.5 turns mid color while
        // 0.999995 stays green.
        if(score < 0.99999) {
            color = midIdentityColor;
        }
        // Checked after the mid test so it overrides it: 0.2 passes both tests and ends red.
        if(score < 0.3) {
            color = lowIdentityColor;
        }
        return color;
    }
}
