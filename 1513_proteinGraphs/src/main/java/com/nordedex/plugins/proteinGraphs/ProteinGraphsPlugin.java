/*
 * Registers four protein sequence graphs with the host: a per-sequence and an alignment-averaged
 * version for each of two residue scores. Each of the two scorer objects maps a residue to a score
 * through H and maps a score to a colour through blendColors. Each scorer is shared by one
 * single-sequence factory and one alignment factory.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Builds a new array on each call from the four factory fields, which are all set while
        // the plugin is constructed.
        return new SequenceGraphFactory[]{hydrophobicityFactory, meanHydrophobicityFactory, piFactory, meanPiFactory};
    }

    /**
     * Colours run from cyan at score 0 to red at score 1, because getColor passes the score
     * straight through as the blend ratio.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(0, 255, 255);
        Color endColor = new Color(255, 0, 0);
        public Double getScore(char residue) {
            return H.a(residue);
        }
        public Color getColor(double score) {
            return blendColors(startColor, endColor, score);
        }
    };

    /**
     * Uses the reverse gradient of the hydrophobicity scorer, red at 0 to cyan at 1, and takes its
     * per-residue scores from H.c.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(255, 0, 0);
        Color endColor = new Color(0, 255, 255);
        public Double getScore(char residue) {
            return H.c(residue);
        }
        public Color getColor(double score) {
            return blendColors(startColor, endColor, score);
        }
    };



    /**
     * These fields must stay below the scorer fields, because instance initialisers run in textual
     * order and moving them up would hand null scorers to the factories.
     */
    private SequenceGraphFactory hydrophobicityFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("Hydrophobicity",
            "The hydrophobicity at each residue",
            false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);
    private SequenceGraphFactory meanHydrophobicityFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean Hydrophobicity",
            "The hydrophobicity at each residue averaged over all sequences",
            false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory piFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("PI",
            "The isoelectric point (PI) at each residue",
            false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);
    private SequenceGraphFactory meanPiFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean PI",
            "The isoelectric point (PI) at each residue averaged over all sequences",
            false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);



    // Linear interpolation between the two colours by the given ratio
    private static Color blendColors( Color startColor, Color endColor, double ratio )
    {
        // The ratio must lie in 0..1, otherwise a channel leaves 0–255 and the Color constructor
        // throws IllegalArgumentException. For example, blending cyan to red at 0.25 gives r =
        // 63.75 and g = b = 191.25.
        double iRatio = 1.0 - ratio;
        double r = startColor.getRed() * iRatio + endColor.getRed() * ratio;
        double g = startColor.getGreen() * iRatio + endColor.getGreen() * ratio;
        double b = startColor.getBlue() * iRatio + endColor.getBlue() * ratio;

        // The casts truncate rather than round, so the example above becomes (63, 191, 191).
        return new Color( (int) r, (int) g, (int) b );
    }
}
