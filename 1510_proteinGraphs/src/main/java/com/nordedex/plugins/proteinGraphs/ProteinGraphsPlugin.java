/*
 * Adds two per-residue protein scores to the host as sequence graphs. Each of two scorers takes a
 * residue, gets its score from w, and turns a 0–1 fraction into a colour by blending two fixed
 * colours through interpolateColor. Each scorer backs two factories, one for a single sequence and
 * one for an alignment, and getSequenceGraphFactories hands all four to the host.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.w;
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Builds a new array on each call but reuses the same four factory objects, which are created
     * once per plugin instance.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                hydrophobicityFactory,
                meanHydrophobicityFactory,
                piFactory,
                meanPiFactory
        };
    }

    // Linear blend between two colours; fraction 0 gives start, 1 gives end
    private static Color interpolateColor(Color start, Color end, double fraction) {
        // The int casts truncate, so fraction 0.5 from cyan (0,255,255) to red (255,0,0) gives
        // 127.5 per channel and yields (127,127,127). Fraction must stay within 0 to 1, or a
        // channel leaves 0–255 and the Color constructor throws.
        double inverseFraction = 1 - fraction;
        double red = start.getRed() * inverseFraction + end.getRed() * fraction;
        double green = start.getGreen() * inverseFraction + end.getGreen() * fraction;
        double blue = start.getBlue()*inverseFraction + end.getBlue() * fraction;
        return new Color((int)red, (int)green, (int)blue);
    }

    /**
     * Scores a residue with w.a and colours low fractions cyan and high fractions red. The same
     * instance feeds both hydrophobicity factories.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {

        Color lowColor = new Color(0, 255, 255);
        Color highColor = new Color(255, 0, 0);

        @Override
        public Double getScore(char residue) {
            return w.a(residue);
        }

        public Color getColor(double fraction) {
            return interpolateColor(lowColor, highColor, fraction);
        }

    };

    /**
     * Scores with w.c and swaps the hydrophobicity colour ends, so low fractions are red and high
     * fractions cyan.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        
        Color lowColor = new Color(255, 0, 0);
        Color highColor = new Color(0, 255, 255);

        @Override
        public Double getScore(char residue) {
            return w.c(residue);
        }

        public Color getColor(double fraction) {
            return interpolateColor(lowColor, highColor, fraction);
        }

    };

     /**
      * Instance fields initialise in textual order, so the scorers must stay declared above these
      * factories. Moving them below would pass null scorers to the factory methods.
      */
     private SequenceGraphFactory hydrophobicityFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "Hydrophobicity", "The hydrophobicity at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN,
            hydrophobicityScorer, false);

    /**
     * Shares hydrophobicityScorer with the single-sequence factory and differs only in using the
     * alignment factory, whose description says it averages the score over all sequences.
     */
    private SequenceGraphFactory meanHydrophobicityFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN,
            hydrophobicityScorer, false);

    private SequenceGraphFactory piFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory(
            "PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN,
            piScorer, false);

    /**
     * Reuses piScorer in the same alignment form as meanHydrophobicityFactory.
     */
    private SequenceGraphFactory meanPiFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN,
            piScorer, false);

}
