/*
 * Describes the plugin to its host with a name, a description, help text and version bounds, and
 * supplies three document viewer factories: nucleotide and protein sequence-length graphs and a
 * paired-distances graph.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence Lengths Graph";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x axis represents the sequence length and " +
                        "the y axis shows the number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, whereas the lower bound is given as a dotted
        // string.
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array with fresh factory instances, in this order.
        return new DocumentViewerFactory[] {
                new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()
        };
    }
}
