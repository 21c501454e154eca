/*
 * Registers a single graph factory with the host application; it offers a coverage graph for any
 * document that holds a sequence alignment and no per-residue graph.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
        return "4.6.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public int getMaximumApiVersion() {
        // Upper bound of supported API versions, given as a bare major number alongside the "4.6"
        // minimum.
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // One anonymous factory; the host asks it for graphs per document.
        return new SequenceGraphFactory[] {new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet seqAlphabet, boolean singleCharNames, boolean hasTranslation, boolean isDNA) {
                // Returning null means this plugin adds no residue-based graph.
                return null;
            }

            @Override
            public SequenceGraph createDocumentBasedGraphForAlignment(AnnotatedPluginDocument document) {
                // If the document is not loaded, pluginDocument is null, the instanceof test fails
                // and no graph is made.
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if (pluginDocument instanceof SequenceAlignmentDocument) {
                    // Each alignment document gets its own graph, whose counts are computed later
                    // in its background pass.
                    return new CoverageGraph((SequenceAlignmentDocument) pluginDocument);
                } else {
                    return null;
                }
            }
        }};
    }
}
