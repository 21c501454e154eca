/*
 * Registers four protein sequence graphs with the host: per-residue hydrophobicity and isoelectric
 * point, each as a single-sequence graph and as a mean over an alignment. Two scorers turn a
 * residue character into a score through the helper class w, and turn a fraction into a colour by
 * blending two fixed colours. Each scorer is shared by its single-sequence factory and its
 * alignment factory.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.w;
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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns a new array, but the factory objects in it are the same instance
        // fields every time.
        return new SequenceGraphFactory[] {hydrophobicityFactory, meanHydrophobicityFactory, piFactory, meanPiFactory};
    }

    /**
     * Fraction 0 maps to cyan and fraction 1 maps to red, and interpolate does the blending.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(0, 255, 255);
        Color endColor = new Color(255, 0, 0);

        @Override
        public Double getScore(char residue) {
            return w.a(residue);
        }

        @Override
        public Color getColor(double fraction) {
            return interpolate(startColor, endColor, fraction);
        }
    };

    /**
     * The colour order is the reverse of the hydrophobicity scorer's, so fraction 0 gives red and
     * fraction 1 gives cyan.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color startColor = new Color(255, 0, 0);
        Color endColor = new Color(0, 255, 255);

        @Override
        public Double getScore(char residue) {
            return w.c(residue);
        }

        @Override
        public Color getColor(double fraction) {
            return interpolate(startColor, endColor, fraction);
        }
    };

    /**
     * Instance fields are initialized in textual order, so these factory fields must stay below
     * the two scorer fields. Moved above them, the factories would be created with null scorers.
     */
    private SequenceGraphFactory hydrophobicityFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("Hydrophobicity", "The hydrophobicity at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);
    private SequenceGraphFactory meanHydrophobicityFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory piFactory = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);
    private SequenceGraphFactory meanPiFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    /**
     * Blends each channel linearly and truncates it with the int cast: fraction 0.5 from
     * (0,255,255) to (255,0,0) gives 127.5 on every channel, so the result is (127,127,127). A
     * fraction outside 0 to 1 can push a channel out of 0..255, and then the Color constructor
     * throws IllegalArgumentException.
     */
    private static Color interpolate(Color startColor, Color endColor, double fromStartToEndColor) {
        double f1 = 1 - fromStartToEndColor;
        double f2 = fromStartToEndColor;

        double red = f1*startColor.getRed() + f2*endColor.getRed();
        double green = f1*startColor.getGreen() + f2*endColor.getGreen();
        double blue = f1*startColor.getBlue() + f2*endColor.getBlue();

        return new Color((int)red, (int)green, (int)blue);
    }
}
