/*
 * Registers coverage display with the host application through a sequence graph factory that
 * offers a coverage graph only for alignment views, plus one coverage annotation generator.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
            new SequenceGraphFactory() {
                public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                    // Only alignments get a graph. The alphabet and chromatogram flags play no
                    // part, and the contig flag is handed to CoverageGraph unchanged.
                    if (isAlignment) {
                        return new CoverageGraph(isContig);
                    }
                    // Returning null means non-alignment sequences get no coverage graph from this
                    // factory.
                    return null;
                }
            }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator instance rather than reusing one.
        return new SequenceAnnotationGenerator[] {
                new CoverageAnnotationGenerator()
        };
    }
}
