/*
 * Registers four protein sequence graphs with the host: a single-sequence graph and an
 * alignment-averaged graph for each of two per-residue scores. Each score comes from an anonymous
 * SingleSequenceScorer, which looks up a value for each residue symbol in ProteinProperties and
 * colours a score by linearly blending two fixed colours. One scorer backs both the single and the
 * mean graph of a property. getSequenceGraphFactories hands all four factories to the host as one
 * array.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.ProteinProperties;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories.SingleSequenceScorer;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

public class ProteinGraphsPlugin extends NordedexGeneiousPlugin {

    /**
     * Colours run from cyan at score 0 to red at score 1, and both hydrophobicity graphs share
     * this scorer.
     */
    private SingleSequenceScorer hydrophobicityScorer = new SingleSequenceScorer() {

        /**
         * the color at the smallest score
         */
        public Color startColor = new Color(0x00, 0xFF, 0xFF);

        /**
         * the colour at the highest score
         */
        public Color endColor = new Color(0xFF, 0x00, 0x00);

        public Double getScore(char symbol) {
            // Passes the residue symbol straight to ProteinProperties.a and returns its result as
            // the score.
            return ProteinProperties.a(symbol);
        }

        public Color getColor(double score) {
            return ProteinGraphsPlugin.interpolateColor(startColor, endColor, score);
        }

    };

    /**
     * Uses the reverse of the hydrophobicity gradient: red at score 0 and cyan at score 1.
     */
    private SingleSequenceScorer piScorer = new SingleSequenceScorer() {

        /**
         * the color at the smallest score
         */
        public Color startColor = new Color(0xFF, 0x00, 0x00);

        /**
         * the colour at the highest score
         */
        public Color endColor = new Color(0x00, 0xFF, 0xFF);

        public Double getScore(char symbol) {
            return ProteinProperties.c(symbol);
        }

        public Color getColor(double score) {
            return ProteinGraphsPlugin.interpolateColor(startColor, endColor, score);
        }

    };

    /**
     * The scorer fields must stay declared above these factories, because field initializers run
     * in textual order and a scorer declared later would still be null when passed here.
     */
    private SequenceGraphFactory hydrophobicityGraph = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("Hydrophobicity", "The hydrophobicity at each residue", true, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory meanHydrophobicityGraph = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences", true, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory piGraph = DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    private SequenceGraphFactory meanPiGraph = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    public String getName() {
        return "Protein graphs";
    }

    public String getDescription() {
        return "Provides the hydrophobicity and PI graphs";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Each call builds a new array, but it holds the same four factory instances, which are
     * created once per plugin.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                hydrophobicityGraph, meanHydrophobicityGraph, piGraph, meanPiGraph
        };
    }

    /**
     * Finds a colour located between the <code>startColor</code>
     * and the <code>endColor</code> using linear interpolation
     *
     * @param score a number between 0 and 1
     * @return The Color object which is the interpolated value of the given score.
     */
    private static Color blendColors(Color startColor, Color endColor, double score) {
        // Weights the start colour by 1 - score and the end colour by score, then truncates each
        // channel with the int cast; for cyan to red at 0.5, every channel is 127.5, giving (127,
        // 127, 127). A score outside 0 to 1 can push a channel outside 0 to 255, which the Color
        // constructor rejects with IllegalArgumentException.
        double unscore = 1 - score;
        double red = (unscore * startColor.getRed()) + (score * endColor.getRed());
        double green = (unscore * startColor.getGreen()) + (score * endColor.getGreen());
        double blue = (unscore * startColor.getBlue()) + (score * endColor.getBlue());
        return new Color((int)red, (int)green, (int)blue);
    }

    /**
     * Both scorers call this public method, which passes its arguments unchanged to blendColors.
     */
    public static Color interpolateColor(Color startColor, Color endColor, double score) {
        return blendColors(startColor, endColor, score);
    }
}
