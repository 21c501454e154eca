/*
 * Registers one sequence graph factory with the host plugin framework, along with the plugin's
 * name, description, version and supported API range. That factory builds a sequence logo graph
 * only for alignments, telling it whether the alphabet is protein and passing the chromatogram and
 * contig flags through.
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
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { sequenceLogoGraphFactory };
    }

    private SequenceGraphFactory sequenceLogoGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // For non-alignment sequences the factory returns null, so no logo graph is created
            // for them.
            if(!isAlignment) {
                return null;
            }
            // Any alphabet other than PROTEIN, such as nucleotide, passes false here.
            return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
        }
    };
}
