/*
 * Registers per-residue protein property graphs with the host application. Two scorers turn each
 * residue into a number through static calls on I, and map a score to a colour by linear blending.
 * Each scorer feeds two factories: one graphs a single sequence and one averages over an
 * alignment. The host gets the four factories from getSequenceGraphFactories, and all four are
 * built once per plugin instance when its fields initialise.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.I;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

/**
 * Plugin class for graphs of protein properties
 *
 */
public class ProteinGraphsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Protein graphs";
    }

    public String getDescription() {
        return "Provides the hydrophobicity and PI graphs";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Returns a fresh array on each call, but it holds the same four factory objects every time.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                hydrophobicityGraphFactory,
                meanHydrophobicityGraphFactory,
                piGraphFactory,
                meanPiGraphFactory
        };
    }

    /**
     * Both scorers must stay declared above the factory fields. Instance fields initialise in
     * textual order, so a factory built before its scorer would receive null.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {

        Color startColor = new Color(0,255,255);
        Color endColor = new Color(255,0,0);

        public Double getScore(char residue) {
            return I.a(residue);
        }

        // A score of 0 yields cyan (0,255,255) and a score of 1 yields red; the PI scorer uses the
        // same two colours in the opposite order.
        public Color getColor(double score) { return blend(startColor, endColor, score); }
    };

    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {

        Color startColor = new Color(255,0,0);
        Color endColor = new Color(0,255,255);

        public Double getScore(char residue) {
            return I.c(residue);
        }

        public Color getColor(double score) {
            return blend(startColor, endColor, score);
        }
    };

    private SequenceGraphFactory hydrophobicityGraphFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("Hydrophobicity", "The hydrophobicity at each residue",false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory meanHydrophobicityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences",false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory piGraphFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    private SequenceGraphFactory meanPiGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    /**
     * Interpolates each channel linearly and truncates the result. For cyan to red at fraction
     * 0.5, each channel is 127.5, cast to 127, giving (127,127,127). A fraction outside 0 to 1 can
     * push a channel beyond 0..255, and the Color constructor then throws
     * IllegalArgumentException.
     */
    private static Color blend(Color startColor, Color endColor, double fraction) {
        double oneMinusFraction = 1.0-fraction;
        double r = startColor.getRed() * oneMinusFraction + endColor.getRed()*fraction;
        double g = startColor.getGreen() * oneMinusFraction + endColor.getGreen()*fraction;
        double b = startColor.getBlue() * oneMinusFraction + endColor.getBlue()*fraction;
        return new Color((int)r,(int)g,(int)b);
    }
}
