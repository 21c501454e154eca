/*
 * Registers four protein graphs with the host: per-sequence and alignment-averaged hydrophobicity
 * and isoelectric point. Two scorers turn each residue into a score and a color, and each scorer
 * is shared by one single-sequence factory and one alignment factory built through
 * DefaultSequenceGraphFactories. Colors blend linearly between two fixed endpoints.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

public class ProteinGraphsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Protein graphs";
    }

    public String getDescription() {
        return "Provides the hydrophobicity and PI graphs";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                hydrophobicityGraphFactory,
                meanHydrophobicityGraphFactory,
                piGraphFactory,
                meanPiGraphFactory
        };
    }

    /**
     * Instance fields are initialized in text order, so both scorers must stay above the factory
     * fields that take them; otherwise those factories would receive null scorers.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(0, 255, 255);
        Color endColor = new Color(255, 0, 0);

        public Double getScore(char residue) {
            return G.a(residue);
        }

        public Color getColor(double score) {
            // A score of 0 gives cyan and 1 gives red.
            return interpolateColor(startColor, endColor, score);
        }
    };

    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(255, 0, 0);
        // These endpoints are the hydrophobicity ones swapped, so the pI gradient runs from red at
        // 0 to cyan at 1.
        Color endColor = new Color(0, 255, 255);

        public Double getScore(char residue) {
            return G.c(residue);
        }

        public Color getColor(double score) {
            return interpolateColor(startColor, endColor, score);
        }
    };

    private SequenceGraphFactory hydrophobicityGraphFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "Hydrophobicity",
            "The hydrophobicity at each residue",
            false,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            hydrophobicityScorer,
            false
    );

    private SequenceGraphFactory meanHydrophobicityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean Hydrophobicity",
            "The hydrophobicity at each residue averaged over all sequences",
            false,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            hydrophobicityScorer,
            false
    );

    private SequenceGraphFactory piGraphFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "PI",
            "The isoelectric point (PI) at each residue",
            false,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            piScorer,
            false
    );

    private SequenceGraphFactory meanPiGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean PI",
            "The isoelectric point (PI) at each residue averaged over all sequences",
            false,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            piScorer,
            false
    );

    /**
     * Each channel is a weighted average, truncated toward zero; blending (0,255,255) into
     * (255,0,0) at 0.5 gives 127.5 per channel, which becomes (127,127,127). The proportion must
     * lie between 0 and 1; otherwise a channel can fall outside 0 to 255, and the Color
     * constructor throws IllegalArgumentException.
     */
    private static Color interpolateColor(Color c1, Color c2, double proportion) {
        double antiProportion = 1 - proportion;
        double r = c1.getRed() * antiProportion + c2.getRed() * proportion;
        double g = c1.getGreen() * antiProportion + c2.getGreen() * proportion;
        double b = c1.getBlue() * antiProportion + c2.getBlue() * proportion;
        return new Color((int)r, (int)g, (int)b);
    }
}
