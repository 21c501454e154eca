/*
 * Registers a plugin whose one graph factory builds a sequence logo graph for alignments, telling
 * it whether the residues are protein and whether the sequence is a chromatogram or contig.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call wraps the same shared factory instance in a new one-element array.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean thisIsChromatogram, boolean thisIsContig) {
            // Only alignments get a logo graph; for any non-alignment the factory returns null.
            if(isAlignment) {
                // The protein flag is true only for the PROTEIN alphabet; every other alphabet
                // passes false.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), thisIsChromatogram, thisIsContig);
            }
            return null;
        }
    };
}
