/*
 * Registers the coverage graph and the coverage annotation generator with the host. The graph
 * factory only returns a graph for viewers that can look ahead at all residues.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    public SequenceGraph createResidueBasedGraph(final SequenceDocument.Alphabet type, final boolean canLookAheadAtAllResidues, boolean canContinueAddingResiduesAfterLastResidueIsAdded, final boolean defaultVisibility) {
                        // Returning null when the viewer cannot look ahead means no coverage graph
                        // is offered there, since the coverage calculation reads all residues.
                        return canLookAheadAtAllResidues ? new CoverageGraph(defaultVisibility) : null;
                    }
                }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
