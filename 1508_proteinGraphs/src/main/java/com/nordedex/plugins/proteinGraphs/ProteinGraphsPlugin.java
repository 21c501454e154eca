/*
 * Registers four protein graph factories with the host: per-residue hydrophobicity and PI for
 * single sequences, plus their means across alignment sequences. Two scorers turn each residue
 * character into a score and each score fraction into a color by linear interpolation. Both
 * factories for the same property share one scorer, so the single and mean graphs agree. The
 * scorers are declared above the factory fields because instance fields initialize in textual
 * order; if they were moved below, the factories would receive null scorers.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.common.ProteinProperties;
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
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
    	return 4;
    }

	@Override
	public String getMinimumApiVersion() {
		return "4.6";
	}

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // The array order is the order in which the factories are handed to the host.
        return new SequenceGraphFactory[] { hydrophobicityFactory, meanHydrophobicityFactory, piFactory, meanPiFactory };
    }

    /**
     * Blends each RGB channel linearly and truncates to int. Fraction 0 returns from, fraction 1
     * returns to, and 0.25 from (0,255,255) to (255,0,0) gives (63,191,191). Fractions outside
     * 0..1 can push a channel out of 0-255, which the Color constructor rejects.
     */
    private static Color interpolate(Color from, Color to, double fraction) {
        double toChange = 1-fraction;
        double r = from.getRed()*toChange + to.getRed()*fraction;
        double g = from.getGreen()*toChange + to.getGreen()*fraction;
        double b = from.getBlue()*toChange + to.getBlue()*fraction;
        return new Color((int)r, (int)g, (int)b);
    }

    /**
     * Maps low hydrophobicity fractions toward cyan and high ones toward red.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer hydrophobicityScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color lowColor = new Color(0, 255, 255);
        Color highColor = new Color(255, 0, 0);
        
        @Override
        public Double getScore(char ch) {
            return ProteinProperties.getHydrophobicity(ch);
        }

        @Override
        public Color getColor(double fraction) {
            return interpolate(lowColor, highColor, fraction);
        }
    };

    /**
     * Uses the hydrophobicity colors in reverse order, so low PI fractions show red and high ones
     * cyan.
     */
    private DefaultSequenceGraphFactories.SingleSequenceScorer piScorer = new DefaultSequenceGraphFactories.SingleSequenceScorer() {
        Color lowColor = new Color(255, 0, 0);
        Color highColor = new Color(0, 255, 255);
        
        @Override
        public Double getScore(char ch) {
            return ProteinProperties.getPiBetween0and1(ch);
        }

        @Override
        public Color getColor(double fraction) {
            return interpolate(lowColor, highColor, fraction);
        }
    };


    private SequenceGraphFactory hydrophobicityFactory =
            DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("Hydrophobicity", "The hydrophobicity at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);

    private SequenceGraphFactory meanHydrophobicityFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean Hydrophobicity", "The hydrophobicity at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, hydrophobicityScorer, false);


    private SequenceGraphFactory piFactory =
            DefaultSequenceGraphFactories.createSingleSequenceGraphFactory("PI", "The isoelectric point (PI) at each residue", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);

    private SequenceGraphFactory meanPiFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Mean PI", "The isoelectric point (PI) at each residue averaged over all sequences", false, 15, SequenceDocument.Alphabet.PROTEIN, piScorer, false);
}
