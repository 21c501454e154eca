/*
 * Registers a coverage plugin with the host by returning fixed name, description and version
 * strings, one sequence graph factory and one annotation generator. The factory builds a
 * CoverageGraph only for alignments or contigs and returns null for any other sequence.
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
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {new SequenceGraphFactory() {
            // The alphabet and chromatogram flags are ignored; only isAlignment decides whether a
            // graph is built, and isContig is passed on to CoverageGraph.
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                if(!isAlignment) {
                    return null; //support either amino acid or nucleotide arrangments
                }
                return new CoverageGraph(isContig);
            }
        }};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call creates a new generator instance.
        return new SequenceAnnotationGenerator[] {new CoverageAnnotationGenerator()};
    }
}
