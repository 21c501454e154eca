/*
 * Registers a plugin offering a coverage graph for alignment views and a coverage annotation
 * generator. The graph factory builds a CoverageGraph only for alignments, passing along whether
 * the alignment is a contig.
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
        return "2025.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * Gives the maximum supported API as the bare major version 4, while the minimum above is a
     * finer-grained string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // The alphabet and chromatogram flags play no part in the decision; only
                        // the alignment flag does.
                        if(isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        // Returning null gives plain, non-alignment sequences no coverage graph.
                        return null;
                    }

                }
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new CoverageAnnotationGenerator(),
        };
    }
}
