/*
 * Registers four protein graphs with the host: per-residue hydrophobicity and PI for one sequence,
 * and their means across an alignment. Each graph is built by DefaultSequenceGraphFactories from a
 * scorer that turns a residue character into a score through G.a or G.c, and turns a score into a
 * colour by blending two endpoint colours. The single-sequence and alignment graphs of one measure
 * share one scorer instance.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

/**
 * Provides the hydrophobicity and PI graphs for single protein sequences and alignments.
 */
public class ProteinGraphsPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Protein graphs";
    }

    @Override
    public String getDescription() {
        return "Provides the hydrophobicity and PI graphs";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Both graphs of a measure reuse one scorer, so editing a scorer changes two graphs at
        // once.
        return new SequenceGraphFactory[] {
                hydrophobicityFactory, meanHydrophobicityFactory, piFactory, meanPiFactory
        };
    }

    /**
     * Hydrophobicity colours run from cyan at score 0 to red at score 1.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color lowColor = new Color(0, 255, 255);
        Color highColor = new Color(255, 0, 0);

        public Double getScore(char residue) {
            return G.a(residue);
        }

        public Color getColor(double score) {
            Color c = interpolateColor(lowColor, highColor, score);
            return c;
        }
    };

    /**
     * The palette is the reverse of the hydrophobicity one: red at score 0, cyan at score 1.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color lowColor = new Color(255, 0, 0);
        Color highColor = new Color(0, 255, 255);
        public Double getScore(char residue) {
            return G.c(residue);
        }

        public Color getColor(double score) {
            return interpolateColor(lowColor, highColor, score);
        }
    };

    /**
     * Field initializers run in declaration order, so the scorers must stay declared above these
     * factories; declared below, they would be passed in as null.
     */
    private SequenceGraphFactory hydrophobicityFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "Hydrophobicity", "The hydrophobicity at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory meanHydrophobicityFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory piFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    private SequenceGraphFactory meanPiFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    // Linear blend from startColor (score 0) to endColor (score 1)
    private static Color interpolateColor(Color startColor, Color endColor, double score){
        // Score must lie in 0..1, otherwise a component leaves 0–255 and the Color constructor
        // throws IllegalArgumentException.
        double inverseScore = 1 - score;
        double red = startColor.getRed() * inverseScore + endColor.getRed() * score;
        double green = startColor.getGreen() * inverseScore + endColor.getGreen() * score;
        double blue = startColor.getBlue() * inverseScore + endColor.getBlue() * score;
        // Casting truncates. Blending cyan to red at 0.5 gives 127.5 for each component, which
        // becomes (127, 127, 127).
        return new Color((int) red, (int)green, (int)blue);
    }
}
