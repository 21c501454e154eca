/*
 * Registers a plugin that offers one sequence graph factory. The factory builds a sequence logo
 * graph only when the residues form an alignment, and passes it whether the residues are protein
 * and whether the view is a chromatogram or a contig.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Sequence logo graph";
    }

    @Override
    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * A new array is built on each call, but it always holds the same factory instance taken from
     * the field below.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                sequenceGraphFactory
        };
    }

    /**
     * Created once per plugin instance when the object is constructed, so every array returned
     * above shares this factory.
     */
    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet residues, boolean isAlignment,
                                                     boolean isChromatogram, boolean isContig) {
            // The logo is only shown for alignments
            if (isAlignment) {
                // The protein flag is true only for the PROTEIN alphabet, so any other alphabet
                // passes false.
                return new SequenceLogoGraph(residues.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            return null;
        }
    };


}
