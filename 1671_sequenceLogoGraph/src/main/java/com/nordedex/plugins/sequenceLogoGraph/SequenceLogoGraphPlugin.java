/*
 * Registers the plugin's single graph factory. The factory builds a sequence logo graph only when
 * its amino flag is set, treating residues as amino acids only for a protein alphabet, and returns
 * null otherwise.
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
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                factory
        };
    }

    /**
     * Created once per plugin instance, so getSequenceGraphFactories returns the same factory on
     * every call.
     */
    private SequenceGraphFactory factory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean amino, boolean qualities, boolean countBySequence) {
            if (amino) {
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), qualities, countBySequence);
            } else {
                return null;
            }
        }
    };
}
