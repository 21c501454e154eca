/*
 * Declares a Geneious plugin that gives the host its name, description, help text and API version
 * bounds, and contributes three document viewer factories: graphs of nucleotide and protein
 * sequence lengths plus a paired distances graph.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Sequence Lengths Graph";
    }

    @Override
    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    @Override
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths " +
                "of the selected sequences in histogram-like format. The x axis " +
                "represents the sequence length and the y axis shows the number of " +
                "sequences in the selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The maximum API version is given as a plain int, while the minimum above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array with fresh factory instances, listing all three viewers in this
     * order.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
