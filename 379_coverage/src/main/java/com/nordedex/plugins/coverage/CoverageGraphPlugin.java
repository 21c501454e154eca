/*
 * Registers the coverage graph and the coverage annotation generator with the host application's
 * plugin API. The graph factory creates a CoverageGraph only for alignments and passes isContig
 * along, so the graph is shown by default only on contigs. The annotation generator is returned as
 * a single new instance.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Coverage Graph";
    }

    @Override
    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
            new SequenceGraphFactory() {
                @Override
                public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                    // Returning null for anything that is not an alignment means single sequences
                    // get no coverage graph.
                    if(!isAlignment) {
                        return null;
                    }
                    return new CoverageGraph(isContig);
                }
            }
        };
    }

    @Override
     public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
            new CoverageAnnotationGenerator()
        };
    }
}
