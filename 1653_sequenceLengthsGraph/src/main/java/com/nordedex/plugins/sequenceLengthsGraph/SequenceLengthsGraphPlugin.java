/*
 * Describes this plugin to the host framework through its name, description, help text, its own
 * version and API version bounds, and supplies three document viewer factories: nucleotide and
 * protein sequence length graphs, and a paired distances graph.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Displays a graph of the range of lengths in a set of selected sequences.
 */
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Sequence Lengths Graph";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. " +
                "The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is returned as a bare int major version, while the minimum is a string
        // carrying a finer-grained version.
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh array with new instances of the three factories.
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
