/*
 * Registers a plugin whose single sequence graph factory builds a SequenceLogoGraph for alignment
 * documents and returns null for all other documents. The graph is told whether the residues are
 * protein, and whether the alignment is a chromatogram or a contig.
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
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns a new array, but the array always holds the same factory instance,
        // created once per plugin object by the field initializer.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // The logo graph is only offered for alignments
            if(isAlignment) {
                // The caller must pass a non-null alphabet. Any alphabet other than PROTEIN, such
                // as nucleotide, gives false.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            return null;
        }
    };


}
