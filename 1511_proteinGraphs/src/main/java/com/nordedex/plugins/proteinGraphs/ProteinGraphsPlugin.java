/*
 * Registers four protein sequence graphs with the host: per-residue hydrophobicity and PI, each
 * also as a mean over an alignment. Two scorers turn a residue character into a score and a score
 * into a colour, and each scorer is shared by one single-sequence factory and one alignment
 * factory. Colours come from a linear blend between two fixed endpoint colours.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.G;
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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Builds a new array on each call, in a fixed order of hydrophobicity, mean hydrophobicity,
     * PI, mean PI.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                hydrophobicityGraphFactory,
                meanHydrophobicityGraphFactory,
                piGraphFactory,
                meanPiGraphFactory
        };
    }

    // Linear blend between the two colors, fraction 0 giving startColor and 1 giving endColor
    private static Color interpolateColor(Color startColor, Color endColor, double fraction) {
        double inverse = 1-fraction;
        double red = startColor.getRed()*inverse + endColor.getRed()*fraction;
        double green = startColor.getGreen()*inverse + endColor.getGreen()*fraction;
        double blue = startColor.getBlue()*inverse + endColor.getBlue()*fraction;
        // The casts truncate, so blending cyan (0,255,255) to red (255,0,0) at fraction 0.5 gives
        // 127.5 per channel and yields (127,127,127); a fraction outside 0..1 can push a channel
        // outside 0..255, which makes the Color constructor throw IllegalArgumentException.
        return new Color((int)red, (int)green, (int)blue);
    }

    /**
     * Instance fields initialise in textual order, so both scorers must stay above the factory
     * fields or the factories would be built with null scorers.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(0,255,255);
        Color endColor = new Color(255,0,0);
        public Double getScore(char residue) {
            // The score comes from G.a for the given residue character.
            return G.a(residue);
        }

        public Color getColor(double score) {
            // The score is used directly as the blend fraction, so it must lie between 0 and 1.
            return interpolateColor(startColor, endColor, score);
        }
    };

    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        // Uses the same endpoint colours as the hydrophobicity scorer but reversed, so a low score
        // is red rather than cyan.
        Color startColor = new Color(255,0,0);
        Color endColor = new Color(0,255,255);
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

    /**
     * Reuses the hydrophobicity scorer, so both hydrophobicity graphs share the same scoring and
     * colouring.
     */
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

}
